package tech.jalvalor.core_sdk.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** An item of SdkConfigG3 (key "b", in a ValueContainer). */
class Item(val value: String)

/** Writes and reads an Item as its text. */
object ItemSerializer : KSerializer<Item> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("tech.jalvalor.core_sdk.core.Item", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Item) {
        encoder.encodeString(value.value)
    }

    override fun deserialize(decoder: Decoder): Item = Item(decoder.decodeString())
}
