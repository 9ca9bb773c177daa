package tech.jalvalor.core_sdk.core

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A config value that SdkConfig keeps in a holder, null while its key is absent. */
class ValueHolder<T>(val value: T)

/** Writes and reads a ValueHolder as the value it holds, through the value's serializer. */
class ValueHolderSerializer<T>(private val valueSerializer: KSerializer<T>) : KSerializer<ValueHolder<T>> {
    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor = SerialDescriptor(
        "tech.jalvalor.core_sdk.core.ValueHolder<${valueSerializer.descriptor.serialName}>", valueSerializer.descriptor
    )

    override fun serialize(encoder: Encoder, value: ValueHolder<T>) {
        encoder.encodeSerializableValue(valueSerializer, value.value)
    }

    override fun deserialize(decoder: Decoder): ValueHolder<T> =
        ValueHolder(decoder.decodeSerializableValue(valueSerializer))
}
