@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.jalvalor.core_sdk.core

// Serializer for SdkConfig. Elements are keyed by short names and are all optional.
internal object SdkConfigSerializer : kotlinx.serialization.internal.GeneratedSerializer<SdkConfig> {
	/**
	 * The 40 here must equal the number of addElement calls and the size of childSerializers().
	 * Element i of the descriptor, childSerializers()[i] and the decode branch for i all describe
	 * the same property.
	 */
	override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor = kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.g3", this, 40).apply {
		// Every element is optional, so any subset of keys decodes, including none. Absent
		// elements show up to SdkConfig only as clear bits in the two presence masks.
		addElement("a", isOptional = true)
		addElement("b", isOptional = true)
		addElement("c", isOptional = true)
		addElement("d", isOptional = true)
		addElement("e", isOptional = true)
		addElement("f", isOptional = true)
		addElement("g", isOptional = true)
		addElement("h", isOptional = true)
		addElement("i", isOptional = true)
		addElement("j", isOptional = true)
		addElement("k", isOptional = true)
		addElement("l", isOptional = true)
		addElement("m", isOptional = true)
		addElement("n", isOptional = true)
		addElement("o", isOptional = true)
		addElement("p", isOptional = true)
		addElement("q", isOptional = true)
		addElement("r", isOptional = true)
		addElement("s", isOptional = true)
		addElement("t", isOptional = true)
		addElement("u", isOptional = true)
		// The names skip "v": "u" is element 20 and "w" is element 21. Keys in the input must
		// match these strings exactly, so renaming one stops data written under the old name from
		// being read into that element.
		addElement("w", isOptional = true)
		addElement("x", isOptional = true)
		addElement("y", isOptional = true)
		addElement("z", isOptional = true)
		addElement("aa", isOptional = true)
		addElement("ab", isOptional = true)
		addElement("ac", isOptional = true)
		addElement("ad", isOptional = true)
		addElement("ae", isOptional = true)
		addElement("af", isOptional = true)
		addElement("ag", isOptional = true)
		addElement("ah", isOptional = true)
		addElement("ai", isOptional = true)
		addElement("aj", isOptional = true)
		addElement("ak", isOptional = true)
		addElement("al", isOptional = true)
		addElement("am", isOptional = true)
		addElement("an", isOptional = true)
		addElement("ao", isOptional = true)
	}

	/**
	 * Position matters here. Entry i is the serializer for element i and must agree with how
	 * deserialize reads it; for example, index 2 is Long and is read with decodeLongElement.
	 */
	override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> {
		return arrayOf(
			kotlinx.serialization.internal.BooleanSerializer,
			ValueContainerSerializer(ItemSerializer),
			kotlinx.serialization.internal.LongSerializer,
			ValueContainerSerializers.create(kotlinx.serialization.internal.StringSerializer, "typeSerial0", kotlinx.serialization.internal.StringSerializer),
			kotlinx.serialization.internal.LongSerializer,
			kotlinx.serialization.internal.BooleanSerializer,
			kotlinx.serialization.internal.BooleanSerializer,
			kotlinx.serialization.internal.DoubleSerializer,
			kotlinx.serialization.internal.IntSerializer,
			kotlinx.serialization.internal.StringSerializer,
			kotlinx.serialization.internal.IntSerializer,
			kotlinx.serialization.internal.IntSerializer,
			kotlinx.serialization.internal.BooleanSerializer,
			kotlinx.serialization.internal.IntSerializer,
			kotlinx.serialization.internal.BooleanSerializer,
			kotlinx.serialization.internal.StringSerializer,
			kotlinx.serialization.internal.LongSerializer,
			kotlinx.serialization.internal.StringSerializer,
			kotlinx.serialization.internal.StringSerializer,
			kotlinx.serialization.internal.IntSerializer,
			kotlinx.serialization.internal.DoubleSerializer,
			kotlinx.serialization.internal.BooleanSerializer,
			kotlinx.serialization.internal.StringSerializer,
			kotlinx.serialization.internal.IntSerializer,
			kotlinx.serialization.internal.BooleanSerializer,
			kotlinx.serialization.internal.BooleanSerializer,
			kotlinx.serialization.internal.BooleanSerializer,
			ValueContainerSerializers.create(kotlinx.serialization.internal.StringSerializer, "typeSerial0", kotlinx.serialization.internal.StringSerializer),
			kotlinx.serialization.internal.IntSerializer,
			kotlinx.serialization.internal.IntSerializer,
			kotlinx.serialization.internal.IntSerializer,
			kotlinx.serialization.internal.IntSerializer,
			kotlinx.serialization.internal.IntSerializer,
			kotlinx.serialization.internal.IntSerializer,
			ValueContainerSerializers.create(kotlinx.serialization.internal.StringSerializer, "typeSerial0", kotlinx.serialization.internal.StringSerializer),
			ValueContainerSerializers.create(kotlinx.serialization.internal.StringSerializer, "typeSerial0", kotlinx.serialization.internal.StringSerializer),
			kotlinx.serialization.internal.IntSerializer,
			kotlinx.serialization.internal.IntSerializer,
			ValueContainerSerializers.create(kotlinx.serialization.internal.StringSerializer, "typeSerial0", kotlinx.serialization.internal.StringSerializer),
			kotlinx.serialization.internal.IntSerializer
		)
	}

	override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): tech.jalvalor.core_sdk.core.SdkConfig {
		val output = decoder.beginStructure(descriptor)

		// Presence mask for elements 32..39, where element n sets bit n - 32. Element 34 sets 0x4,
		// and all eight present gives 0xFF (255).
		var flag0 = 0

		// Presence mask for elements 0..31, one bit per element index. Element 5 sets 0x20, and
		// with all 32 present the value is -1.
		var fieldCount = 0

		// p<i> holds element i. Each is declared without a value, and both branches below assign
		// every one before the constructor call.
		var p0: Boolean
		var p1: ValueContainer<*>?
		var p2: Long
		var p3: ValueContainer<*>?
		var p4: Long
		var p5: Boolean
		var p6: Boolean
		var p7: Double
		var p8: Int
		var p9: String?
		var p10: Int
		var p11: Int
		var p12: Boolean
		var p13: Int
		var p14: Boolean
		var p15: String?
		var p16: Long
		var p17: String?
		var p18: String?
		var p19: Int
		var p20: Double
		var p21: Boolean
		var p22: String?
		var p23: Int
		var p24: Boolean
		var p25: Boolean
		var p26: Boolean
		var p27: ValueContainer<*>?
		var p28: Int
		var p29: Int
		var p30: Int
		var p31: Int
		var p32: Int
		var p33: Int
		var p34: ValueContainer<*>?
		var p35: ValueContainer<*>?
		var p36: Int
		var p37: Int
		var p38: ValueContainer<*>?
		var p39: Int

		// A decoder that answers true reads all 40 elements once, in index order, with no previous
		// value. Both masks then end full: fieldCount is -1 and flag0 is 0xFF.
		if (output.decodeSequentially()) {
			p0 = output.decodeBooleanElement(descriptor, 0)
			fieldCount = fieldCount or 0x00000001

			p1 = output.decodeSerializableElement(descriptor, 1, ValueContainerSerializer(ItemSerializer), null)
			fieldCount = fieldCount or 0x00000002

			p2 = output.decodeLongElement(descriptor, 2)
			fieldCount = fieldCount or 0x00000004

			p3 = output.decodeSerializableElement(descriptor, 3, ValueContainerSerializers.create(kotlinx.serialization.internal.StringSerializer, "typeSerial0", kotlinx.serialization.internal.StringSerializer), null)
			fieldCount = fieldCount or 0x00000008

			p4 = output.decodeLongElement(descriptor, 4)
			fieldCount = fieldCount or 0x00000010

			p5 = output.decodeBooleanElement(descriptor, 5)
			fieldCount = fieldCount or 0x00000020

			p6 = output.decodeBooleanElement(descriptor, 6)
			fieldCount = fieldCount or 0x00000040

			p7 = output.decodeDoubleElement(descriptor, 7)
			fieldCount = fieldCount or 0x00000080

			p8 = output.decodeIntElement(descriptor, 8)
			fieldCount = fieldCount or 0x00000100

			p9 = output.decodeStringElement(descriptor, 9)
			fieldCount = fieldCount or 0x00000200

			p10 = output.decodeIntElement(descriptor, 10)
			fieldCount = fieldCount or 0x00000400

			p11 = output.decodeIntElement(descriptor, 11)
			fieldCount = fieldCount or 0x00000800

			p12 = output.decodeBooleanElement(descriptor, 12)
			fieldCount = fieldCount or 0x00001000

			p13 = output.decodeIntElement(descriptor, 13)
			fieldCount = fieldCount or 0x00002000

			p14 = output.decodeBooleanElement(descriptor, 14)
			fieldCount = fieldCount or 0x00004000

			p15 = output.decodeStringElement(descriptor, 15)
			fieldCount = fieldCount or 0x00008000

			p16 = output.decodeLongElement(descriptor, 16)
			fieldCount = fieldCount or 0x00010000

			p17 = output.decodeStringElement(descriptor, 17)
			fieldCount = fieldCount or 0x00020000

			p18 = output.decodeStringElement(descriptor, 18)
			fieldCount = fieldCount or 0x00040000

			p19 = output.decodeIntElement(descriptor, 19)
			fieldCount = fieldCount or 0x00080000

			p20 = output.decodeDoubleElement(descriptor, 20)
			fieldCount = fieldCount or 0x00100000

			p21 = output.decodeBooleanElement(descriptor, 21)
			fieldCount = fieldCount or 0x00200000

			p22 = output.decodeStringElement(descriptor, 22)
			fieldCount = fieldCount or 0x00400000

			p23 = output.decodeIntElement(descriptor, 23)
			fieldCount = fieldCount or 0x00800000

			p24 = output.decodeBooleanElement(descriptor, 24)
			fieldCount = fieldCount or 0x01000000

			p25 = output.decodeBooleanElement(descriptor, 25)
			fieldCount = fieldCount or 0x02000000

			p26 = output.decodeBooleanElement(descriptor, 26)
			fieldCount = fieldCount or 0x04000000

			p27 = output.decodeSerializableElement(descriptor, 27, ValueContainerSerializers.create(kotlinx.serialization.internal.StringSerializer, "typeSerial0", kotlinx.serialization.internal.StringSerializer), null)
			fieldCount = fieldCount or 0x08000000

			p28 = output.decodeIntElement(descriptor, 28)
			fieldCount = fieldCount or 0x10000000

			p29 = output.decodeIntElement(descriptor, 29)
			fieldCount = fieldCount or 0x20000000

			p30 = output.decodeIntElement(descriptor, 30)
			fieldCount = fieldCount or 0x40000000

			p31 = output.decodeIntElement(descriptor, 31)
			// Int.MIN_VALUE is 0x80000000, the sign bit, which serves as bit 31 for element 31.
			fieldCount = fieldCount or Int.MIN_VALUE

			p32 = output.decodeIntElement(descriptor, 32)
			// Element 32 has no room left in the 32-bit fieldCount, so counting restarts at bit 0
			// of flag0.
			flag0 = flag0 or 0x00000001

			p33 = output.decodeIntElement(descriptor, 33)
			flag0 = flag0 or 0x00000002

			p34 = output.decodeSerializableElement(descriptor, 34, ValueContainerSerializers.create(kotlinx.serialization.internal.StringSerializer, "typeSerial0", kotlinx.serialization.internal.StringSerializer), null)
			flag0 = flag0 or 0x00000004

			p35 = output.decodeSerializableElement(descriptor, 35, ValueContainerSerializers.create(kotlinx.serialization.internal.StringSerializer, "typeSerial0", kotlinx.serialization.internal.StringSerializer), null)
			flag0 = flag0 or 0x00000008

			p36 = output.decodeIntElement(descriptor, 36)
			flag0 = flag0 or 0x00000010

			p37 = output.decodeIntElement(descriptor, 37)
			flag0 = flag0 or 0x00000020

			p38 = output.decodeSerializableElement(descriptor, 38, ValueContainerSerializer(kotlinx.serialization.internal.StringSerializer), null)
			flag0 = flag0 or 0x00000040

			p39 = output.decodeIntElement(descriptor, 39)
			flag0 = flag0 or 0x00000080
		}
		else {
			// Placeholders for elements the input leaves out. Their bits stay clear, so the
			// constructor can tell these values were not read.
			p0 = false
			p1 = null
			p2 = 0L
			p3 = null
			p4 = 0L
			p5 = false
			p6 = false
			p7 = 0.0
			p8 = 0
			p9 = null
			p10 = 0
			p11 = 0
			p12 = false
			p13 = 0
			p14 = false
			p15 = null
			p16 = 0L
			p17 = null
			p18 = null
			p19 = 0
			p20 = 0.0
			p21 = false
			p22 = null
			p23 = 0
			p24 = false
			p25 = false
			p26 = false
			p27 = null
			p28 = 0
			p29 = 0
			p30 = 0
			p31 = 0
			p32 = 0
			p33 = 0
			p34 = null
			p35 = null
			p36 = 0
			p37 = 0
			p38 = null
			p39 = 0

			while (true) {
				// Elements can arrive in any order and more than once. A repeated key overwrites a
				// primitive, while for container elements the earlier value is passed back as
				// previousValue.
				var index = output.decodeElementIndex(descriptor)
				if (index == kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE) break
				// Any index outside 0..39, including CompositeDecoder.UNKNOWN_NAME, ends decoding
				// with UnknownFieldException.
				when (index) {
					0 -> {
						p0 = output.decodeBooleanElement(descriptor, index)
						fieldCount = fieldCount or 0x00000001
					}
					1 -> {
						p1 = output.decodeSerializableElement(descriptor, index,
								ValueContainerSerializer(ItemSerializer), p1)
						fieldCount = fieldCount or 0x00000002
					}
					2 -> {
						p2 = output.decodeLongElement(descriptor, index)
						fieldCount = fieldCount or 0x00000004
					}
					3 -> {
						p3 = output.decodeSerializableElement(descriptor, index,
								ValueContainerSerializers.create(kotlinx.serialization.internal.StringSerializer, "typeSerial0", kotlinx.serialization.internal.StringSerializer), p3)
						fieldCount = fieldCount or 0x00000008
					}
					4 -> {
						p4 = output.decodeLongElement(descriptor, index)
						fieldCount = fieldCount or 0x00000010
					}
					5 -> {
						p5 = output.decodeBooleanElement(descriptor, index)
						fieldCount = fieldCount or 0x00000020
					}
					6 -> {
						p6 = output.decodeBooleanElement(descriptor, index)
						fieldCount = fieldCount or 0x00000040
					}
					7 -> {
						p7 = output.decodeDoubleElement(descriptor, index)
						fieldCount = fieldCount or 0x00000080
					}
					8 -> {
						p8 = output.decodeIntElement(descriptor, index)
						fieldCount = fieldCount or 0x00000100
					}
					9 -> {
						p9 = output.decodeStringElement(descriptor, index)
						fieldCount = fieldCount or 0x00000200
					}
					10 -> {
						p10 = output.decodeIntElement(descriptor, index)
						fieldCount = fieldCount or 0x00000400
					}
					11 -> {
						p11 = output.decodeIntElement(descriptor, index)
						fieldCount = fieldCount or 0x00000800
					}
					12 -> {
						p12 = output.decodeBooleanElement(descriptor, index)
						fieldCount = fieldCount or 0x00001000
					}
					13 -> {
						p13 = output.decodeIntElement(descriptor, index)
						fieldCount = fieldCount or 0x00002000
					}
					14 -> {
						p14 = output.decodeBooleanElement(descriptor, index)
						fieldCount = fieldCount or 0x00004000
					}
					15 -> {
						p15 = output.decodeStringElement(descriptor, index)
						fieldCount = fieldCount or 0x00008000
					}
					16 -> {
						p16 = output.decodeLongElement(descriptor, index)
						fieldCount = fieldCount or 0x00010000
					}
					17 -> {
						p17 = output.decodeStringElement(descriptor, index)
						fieldCount = fieldCount or 0x00020000
					}
					18 -> {
						p18 = output.decodeStringElement(descriptor, index)
						fieldCount = fieldCount or 0x00040000
					}
					19 -> {
						p19 = output.decodeIntElement(descriptor, index)
						fieldCount = fieldCount or 0x00080000
					}
					20 -> {
						p20 = output.decodeDoubleElement(descriptor, index)
						fieldCount = fieldCount or 0x00100000
					}
					21 -> {
						p21 = output.decodeBooleanElement(descriptor, index)
						fieldCount = fieldCount or 0x00200000
					}
					22 -> {
						p22 = output.decodeStringElement(descriptor, index)
						fieldCount = fieldCount or 0x00400000
					}
					23 -> {
						p23 = output.decodeIntElement(descriptor, index)
						fieldCount = fieldCount or 0x00800000
					}
					24 -> {
						p24 = output.decodeBooleanElement(descriptor, index)
						fieldCount = fieldCount or 0x01000000
					}
					25 -> {
						p25 = output.decodeBooleanElement(descriptor, index)
						fieldCount = fieldCount or 0x02000000
					}
					26 -> {
						p26 = output.decodeBooleanElement(descriptor, index)
						fieldCount = fieldCount or 0x04000000
					}
					27 -> {
						p27 = output.decodeSerializableElement(descriptor, index,
								ValueContainerSerializers.create(kotlinx.serialization.internal.StringSerializer, "typeSerial0", kotlinx.serialization.internal.StringSerializer), p27)
						fieldCount = fieldCount or 0x08000000
					}
					28 -> {
						p28 = output.decodeIntElement(descriptor, index)
						fieldCount = fieldCount or 0x10000000
					}
					29 -> {
						p29 = output.decodeIntElement(descriptor, index)
						fieldCount = fieldCount or 0x20000000
					}
					30 -> {
						p30 = output.decodeIntElement(descriptor, index)
						fieldCount = fieldCount or 0x40000000
					}
					31 -> {
						p31 = output.decodeIntElement(descriptor, index)
						fieldCount = fieldCount or Int.MIN_VALUE
					}
					32 -> {
						p32 = output.decodeIntElement(descriptor, index)
						flag0 = flag0 or 0x00000001
					}
					33 -> {
						p33 = output.decodeIntElement(descriptor, index)
						flag0 = flag0 or 0x00000002
					}
					34 -> {
						p34 = output.decodeSerializableElement(descriptor, index,
								ValueContainerSerializers.create(kotlinx.serialization.internal.StringSerializer, "typeSerial0", kotlinx.serialization.internal.StringSerializer), p34)
						flag0 = flag0 or 0x00000004
					}
					35 -> {
						p35 = output.decodeSerializableElement(descriptor, index,
								ValueContainerSerializers.create(kotlinx.serialization.internal.StringSerializer, "typeSerial0", kotlinx.serialization.internal.StringSerializer), p35)
						flag0 = flag0 or 0x00000008
					}
					36 -> {
						p36 = output.decodeIntElement(descriptor, index)
						flag0 = flag0 or 0x00000010
					}
					37 -> {
						p37 = output.decodeIntElement(descriptor, index)
						flag0 = flag0 or 0x00000020
					}
					38 -> {
						p38 = output.decodeSerializableElement(descriptor, index,
								ValueContainerSerializers.create(kotlinx.serialization.internal.StringSerializer, "typeSerial0", kotlinx.serialization.internal.StringSerializer), p38)
						flag0 = flag0 or 0x00000040
					}
					39 -> {
						p39 = output.decodeIntElement(descriptor, index)
						flag0 = flag0 or 0x00000080
					}
					else -> throw kotlinx.serialization.UnknownFieldException(index)
				}
			}
		}

		// endStructure must follow the last element read so the decoder can close this object
		// before reading whatever comes after it.
		output.endStructure(descriptor)

		// The two masks go first so SdkConfig knows which of p0..p39 came from the input.
		return tech.jalvalor.core_sdk.core.SdkConfig(
			fieldCount, flag0, p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13,
			p14, p15, p16, p17, p18, p19, p20, p21, p22, p23, p24, p25, p26, p27, p28, p29,
			p30, p31, p32, p33, p34, p35, p36, p37, p38, p39, null
		)
	}

	override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: tech.jalvalor.core_sdk.core.SdkConfig) {
		val output = encoder.beginStructure(descriptor)

		// Writing is handed to SdkConfig.write$Self with this same descriptor, so the element
		// names and indices above govern the output as well.
		tech.jalvalor.core_sdk.core.SdkConfig.`write$Self`(value, output, descriptor)

		output.endStructure(descriptor)
	}
}
