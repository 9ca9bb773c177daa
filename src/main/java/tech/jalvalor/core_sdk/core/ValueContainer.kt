package tech.jalvalor.core_sdk.core

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A value that SdkConfigG3 keeps in a container, null while its key is absent. */
class ValueContainer<T>(val value: T)

/** Writes and reads a ValueContainer as the value it contains, through typeSerial0. */
class ValueContainerSerializer(private val typeSerial0: KSerializer<*>) : KSerializer<ValueContainer<*>> {
    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor = SerialDescriptor(
        "tech.jalvalor.core_sdk.core.ValueContainer<${typeSerial0.descriptor.serialName}>", typeSerial0.descriptor
    )

    override fun serialize(encoder: Encoder, value: ValueContainer<*>) {
        @Suppress("UNCHECKED_CAST")
        encoder.encodeSerializableValue(typeSerial0 as KSerializer<Any?>, value.value)
    }

    override fun deserialize(decoder: Decoder): ValueContainer<*> =
        ValueContainer(decoder.decodeSerializableValue(typeSerial0))
}

object ValueContainerSerializers {
    /**
     * The serializer of a ValueContainer, given the serializer of its value, the name of its type
     * parameter ("typeSerial0") and the serializer of that parameter. A container's value has the
     * type of its parameter, so the two serializers are the same one and the result equals
     * ValueContainerSerializer(typeSerial0).
     */
    @Suppress("UNUSED_PARAMETER")
    fun create(valueSerializer: KSerializer<*>, typeParameter: String, typeSerial0: KSerializer<*>): KSerializer<ValueContainer<*>> =
        ValueContainerSerializer(typeSerial0)
}
