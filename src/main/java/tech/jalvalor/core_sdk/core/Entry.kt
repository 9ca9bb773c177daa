package tech.jalvalor.core_sdk.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** An entry of SdkConfig (key "q", in a ValueHolder). */
class Entry(val value: String)

/** Writes and reads an Entry as its text. */
object EntrySerializer : KSerializer<Entry> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("tech.jalvalor.core_sdk.core.Entry", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Entry) {
        encoder.encodeString(value.value)
    }

    override fun deserialize(decoder: Decoder): Entry = Entry(decoder.decodeString())
}
