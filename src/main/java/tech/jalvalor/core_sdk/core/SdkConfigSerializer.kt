/*
 * Converts SdkConfig and SdkConfigG3 to and from any kotlinx.serialization format through two
 * GeneratedSerializer objects. Each object pairs a descriptor, which gives every element a short
 * key and marks all of them optional, with a childSerializers array in the same index order.
 * Decoding opens a structure and fills one local per element, either by reading every element in
 * index order or by a key loop. It records which indices arrived in Int bit masks and passes the
 * masks and values to the type's constructor. Encoding opens a structure and hands the value to
 * the type's write$Self with the same descriptor. The file-level opt-in is what permits use of the
 * internal GeneratedSerializer and PluginGeneratedSerialDescriptor.
 */
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.jalvalor.core_sdk.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * A single shared instance handles SdkConfig as one structure of 76 elements. Its descriptor,
 * childSerializers, both decode paths and the constructor call all list the elements in the same
 * index order, 0 for "a" through 75 for "cf". They have to change together when an element is
 * added, removed or moved.
 */
object SdkConfigSerializer: GeneratedSerializer<SdkConfig> {
    /**
     * Returns one serializer per element, positioned by descriptor index. For example, position 7
     * is ValueHolderSerializer(String) for "h", position 16 is
     * ValueHolderSerializer(EntrySerializer) for "q", and position 40 is the only Long, for "aq".
     * The descriptor looks up element descriptors in this array by index, so an entry out of order
     * would give an element the wrong type description.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(String.serializer(), String.serializer(), String.serializer(), String.serializer(), String.serializer(),
            Double.serializer(), Double.serializer(), ValueHolderSerializer(String.serializer()),
            ValueHolderSerializer(Int.serializer()), Int.serializer(), Int.serializer(),
            Int.serializer(), Int.serializer(), String.serializer(),
            Int.serializer(), Int.serializer(), ValueHolderSerializer(EntrySerializer),
            Int.serializer(), Int.serializer(), Int.serializer(), Boolean.serializer(), Int.serializer(), Boolean.serializer(),
            String.serializer(), Int.serializer(), Int.serializer(), Int.serializer(), Int.serializer(), Int.serializer(),
            Int.serializer(), String.serializer(), Int.serializer(), String.serializer(), Int.serializer(), String.serializer(), Int.serializer(),
            ValueHolderSerializer(Int.serializer()), ValueHolderSerializer(Double.serializer()), String.serializer(), Int.serializer(),
            Long.serializer(), Int.serializer(), Int.serializer(), String.serializer(), Int.serializer(), Int.serializer(),
            Int.serializer(), Int.serializer(), Double.serializer(), Double.serializer(), Double.serializer(), Double.serializer(),
            Double.serializer(), Double.serializer(), Boolean.serializer(), Double.serializer(), String.serializer(), String.serializer(),
            String.serializer(), String.serializer(), String.serializer(), String.serializer(), String.serializer(), String.serializer(),
            String.serializer(), String.serializer(), String.serializer(), String.serializer(), String.serializer(), String.serializer(),
            String.serializer(), String.serializer(), String.serializer(), Boolean.serializer(), Boolean.serializer(), Boolean.serializer()
        )
    }
    /**
     * The serial name and the count 76 fix the structure's shape. Element indices come from the
     * order of the addElement calls below. Passing this serializer as the second argument lets the
     * descriptor reach childSerializers when asked for an element's descriptor.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.g2", this, 76).apply {
        // Every element is optional, so input may omit any key. A missing key leaves its local in
        // deserialize at its starting value and its mask bit clear.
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
        addElement("v", isOptional = true)
        addElement("w", isOptional = true)
        addElement("x", isOptional = true)
        // The encoded keys are these strings, not the Kotlin local names. There is no "y", so "z"
        // follows "x" and takes index 24.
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
        // "aq" is index 40, the only Long element, which is why it is read with decodeLongElement
        // and starts at 0L.
        addElement("aq", isOptional = true)
        addElement("at", isOptional = true)
        addElement("au", isOptional = true)
        addElement("av", isOptional = true)
        addElement("aw", isOptional = true)
        addElement("ax", isOptional = true)
        addElement("ay", isOptional = true)
        addElement("az", isOptional = true)
        addElement("ba", isOptional = true)
        addElement("bb", isOptional = true)
        addElement("bc", isOptional = true)
        addElement("bd", isOptional = true)
        addElement("be", isOptional = true)
        addElement("bf", isOptional = true)
        addElement("bg", isOptional = true)
        addElement("bh", isOptional = true)
        addElement("bi", isOptional = true)
        addElement("bj", isOptional = true)
        addElement("bk", isOptional = true)
        addElement("bl", isOptional = true)
        addElement("bm", isOptional = true)
        addElement("bn", isOptional = true)
        addElement("bo", isOptional = true)
        addElement("bp", isOptional = true)
        addElement("bq", isOptional = true)
        addElement("br", isOptional = true)
        addElement("bs", isOptional = true)
        addElement("bt", isOptional = true)
        addElement("bu", isOptional = true)
        addElement("bv", isOptional = true)
        addElement("bw", isOptional = true)
        addElement("bx", isOptional = true)
        // "cc" is index 72 and the last String. The three keys after it, "cd", "ce" and "cf", are
        // the Booleans at indices 73 to 75.
        addElement("cc", isOptional = true)
        addElement("cd", isOptional = true)
        addElement("ce", isOptional = true)
        addElement("cf", isOptional = true)
    }

    /**
     * Reads one SdkConfig from the decoder. Every element goes into a local of matching type and
     * sets one presence bit. The three masks and the 76 values then go to the SdkConfig
     * constructor in index order.
     */
    override fun deserialize(decoder: Decoder): SdkConfig {
        // Inside run, this is the CompositeDecoder returned by beginStructure, so every
        // decodeXElement call and the final endStructure act on that one structure. The return
        // inside the block leaves deserialize directly.
        decoder.beginStructure(descriptor).run {
            // Bit masks of the elements present: 0..31, 32..63 and 64..75
            var seen0 = 0
            // seen1 takes bit index minus 32 for indices 32 to 63. seen2 takes bit index minus 64
            // for 64 to 75, so only its low 12 bits can ever be set.
            var seen1 = 0
            var seen2 = 0
            // These starting values are what SdkConfig receives for any element whose key never
            // appears: an empty string, 0, 0.0, false, or null for the holder types. The clear
            // mask bit is the only sign that the value did not come from the input.
            var a = ""
            var b = ""
            var c = ""
            var d = ""
            var e = ""
            var f = 0.0
            var g = 0.0
            // The five holder locals, h, i, q, al and am, are nullable and start null. Each stays
            // null if its key is absent in the loop path.
            var h: ValueHolder<String>? = null
            var i: ValueHolder<Int>? = null
            var j = 0
            var k = 0
            var l = 0
            var m = 0
            var n = ""
            var o = 0
            var p = 0
            var q: ValueHolder<Entry>? = null
            var r = 0
            var s = 0
            var t = 0
            var u = false
            var v = 0
            var w = false
            var x = ""
            var z = 0
            var aa = 0
            var ab = 0
            var ac = 0
            var ad = 0
            var ae = 0
            var af = ""
            var ag = 0
            var ah = ""
            var ai = 0
            var aj = ""
            var ak = 0
            var al: ValueHolder<Int>? = null
            var am: ValueHolder<Double>? = null
            var an = ""
            var ao = 0
            var aq = 0L
            var at = 0
            var au = 0
            var av = ""
            var aw = 0
            var ax = 0
            var ay = 0
            var az = 0
            var ba = 0.0
            var bb = 0.0
            var bc = 0.0
            var bd = 0.0
            var be = 0.0
            var bf = 0.0
            var bg = false
            var bh = 0.0
            var bi = ""
            var bj = ""
            var bk = ""
            var bl = ""
            var bm = ""
            var bn = ""
            var bo = ""
            var bp = ""
            var bq = ""
            var br = ""
            var bs = ""
            var bt = ""
            var bu = ""
            var bv = ""
            var bw = ""
            var bx = ""
            var cc = ""
            var cd = false
            var ce = false
            var cf = false

            // decodeSequentially answers true only for decoders that supply every element exactly
            // once in index order. This branch therefore reads all 76 elements back to back
            // without asking for indices.
            if (decodeSequentially()) {
                a = decodeStringElement(descriptor, 0)
                b = decodeStringElement(descriptor, 1)
                c = decodeStringElement(descriptor, 2)
                d = decodeStringElement(descriptor, 3)
                e = decodeStringElement(descriptor, 4)
                f = decodeDoubleElement(descriptor, 5)
                g = decodeDoubleElement(descriptor, 6)
                // In this branch no element has been read before, so each holder decode gets null
                // as its previous value.
                h = decodeSerializableElement(descriptor, 7, ValueHolderSerializer(String.serializer()), null)
                i = decodeSerializableElement(descriptor, 8, ValueHolderSerializer(Int.serializer()), null)
                j = decodeIntElement(descriptor, 9)
                k = decodeIntElement(descriptor, 10)
                l = decodeIntElement(descriptor, 11)
                m = decodeIntElement(descriptor, 12)
                n = decodeStringElement(descriptor, 13)
                o = decodeIntElement(descriptor, 14)
                p = decodeIntElement(descriptor, 15)
                q = decodeSerializableElement(descriptor, 16, ValueHolderSerializer(EntrySerializer), null)
                r = decodeIntElement(descriptor, 17)
                s = decodeIntElement(descriptor, 18)
                t = decodeIntElement(descriptor, 19)
                u = decodeBooleanElement(descriptor, 20)
                v = decodeIntElement(descriptor, 21)
                w = decodeBooleanElement(descriptor, 22)
                x = decodeStringElement(descriptor, 23)
                z = decodeIntElement(descriptor, 24)
                aa = decodeIntElement(descriptor, 25)
                ab = decodeIntElement(descriptor, 26)
                ac = decodeIntElement(descriptor, 27)
                ad = decodeIntElement(descriptor, 28)
                ae = decodeIntElement(descriptor, 29)
                af = decodeStringElement(descriptor, 30)
                ag = decodeIntElement(descriptor, 31)
                ah = decodeStringElement(descriptor, 32)
                ai = decodeIntElement(descriptor, 33)
                aj = decodeStringElement(descriptor, 34)
                ak = decodeIntElement(descriptor, 35)
                al = decodeSerializableElement(descriptor, 36, ValueHolderSerializer(Int.serializer()), null)
                am = decodeSerializableElement(descriptor, 37, ValueHolderSerializer(Double.serializer()), null)
                an = decodeStringElement(descriptor, 38)
                ao = decodeIntElement(descriptor, 39)
                aq = decodeLongElement(descriptor, 40)
                at = decodeIntElement(descriptor, 41)
                au = decodeIntElement(descriptor, 42)
                av = decodeStringElement(descriptor, 43)
                aw = decodeIntElement(descriptor, 44)
                ax = decodeIntElement(descriptor, 45)
                ay = decodeIntElement(descriptor, 46)
                az = decodeIntElement(descriptor, 47)
                ba = decodeDoubleElement(descriptor, 48)
                bb = decodeDoubleElement(descriptor, 49)
                bc = decodeDoubleElement(descriptor, 50)
                bd = decodeDoubleElement(descriptor, 51)
                be = decodeDoubleElement(descriptor, 52)
                bf = decodeDoubleElement(descriptor, 53)
                bg = decodeBooleanElement(descriptor, 54)
                bh = decodeDoubleElement(descriptor, 55)
                bi = decodeStringElement(descriptor, 56)
                bj = decodeStringElement(descriptor, 57)
                bk = decodeStringElement(descriptor, 58)
                bl = decodeStringElement(descriptor, 59)
                bm = decodeStringElement(descriptor, 60)
                bn = decodeStringElement(descriptor, 61)
                bo = decodeStringElement(descriptor, 62)
                bp = decodeStringElement(descriptor, 63)
                bq = decodeStringElement(descriptor, 64)
                br = decodeStringElement(descriptor, 65)
                bs = decodeStringElement(descriptor, 66)
                bt = decodeStringElement(descriptor, 67)
                bu = decodeStringElement(descriptor, 68)
                bv = decodeStringElement(descriptor, 69)
                bw = decodeStringElement(descriptor, 70)
                bx = decodeStringElement(descriptor, 71)
                cc = decodeStringElement(descriptor, 72)
                cd = decodeBooleanElement(descriptor, 73)
                ce = decodeBooleanElement(descriptor, 74)
                cf = decodeBooleanElement(descriptor, 75)
                // Every element was read, so every bit is set. -1 fills bits 0 to 31 of seen0 and
                // seen1, and 4095, which is 0xFFF, fills the 12 bits that seen2 uses for indices
                // 64 to 75.
                seen0 = -1
                seen1 = -1
                seen2 = 4095
            } else {
                // Keyed formats may give elements in any order, leave some out or repeat one. The
                // loop keeps asking for the next index until the decoder reports DECODE_DONE.
                loop@ while (true) {
                    // decodeElementIndex turns the next key into its descriptor index. An index
                    // outside 0 to 75, other than DECODE_DONE, reaches the else branch and throws
                    // UnknownFieldException.
                    val index = decodeElementIndex(descriptor)
                    when (index) {
                        0 -> a = decodeStringElement(descriptor, 0)
                        1 -> b = decodeStringElement(descriptor, 1)
                        2 -> c = decodeStringElement(descriptor, 2)
                        3 -> d = decodeStringElement(descriptor, 3)
                        4 -> e = decodeStringElement(descriptor, 4)
                        5 -> f = decodeDoubleElement(descriptor, 5)
                        6 -> g = decodeDoubleElement(descriptor, 6)
                        // The h decoded so far is passed as the previous value, so a repeated "h"
                        // key is decoded with the earlier holder at hand. In every case the result
                        // replaces h.
                        7 -> h = decodeSerializableElement(descriptor, 7, ValueHolderSerializer(String.serializer()), h)
                        8 -> i = decodeSerializableElement(descriptor, 8, ValueHolderSerializer(Int.serializer()), i)
                        9 -> j = decodeIntElement(descriptor, 9)
                        10 -> k = decodeIntElement(descriptor, 10)
                        11 -> l = decodeIntElement(descriptor, 11)
                        12 -> m = decodeIntElement(descriptor, 12)
                        13 -> n = decodeStringElement(descriptor, 13)
                        14 -> o = decodeIntElement(descriptor, 14)
                        15 -> p = decodeIntElement(descriptor, 15)
                        // As with h, the current q goes in as the previous value, and the decoded
                        // holder replaces it. A second "q" key therefore does not leave two
                        // values.
                        16 -> q = decodeSerializableElement(descriptor, 16, ValueHolderSerializer(EntrySerializer), q)
                        17 -> r = decodeIntElement(descriptor, 17)
                        18 -> s = decodeIntElement(descriptor, 18)
                        19 -> t = decodeIntElement(descriptor, 19)
                        20 -> u = decodeBooleanElement(descriptor, 20)
                        21 -> v = decodeIntElement(descriptor, 21)
                        22 -> w = decodeBooleanElement(descriptor, 22)
                        23 -> x = decodeStringElement(descriptor, 23)
                        24 -> z = decodeIntElement(descriptor, 24)
                        25 -> aa = decodeIntElement(descriptor, 25)
                        26 -> ab = decodeIntElement(descriptor, 26)
                        27 -> ac = decodeIntElement(descriptor, 27)
                        28 -> ad = decodeIntElement(descriptor, 28)
                        29 -> ae = decodeIntElement(descriptor, 29)
                        30 -> af = decodeStringElement(descriptor, 30)
                        31 -> ag = decodeIntElement(descriptor, 31)
                        32 -> ah = decodeStringElement(descriptor, 32)
                        33 -> ai = decodeIntElement(descriptor, 33)
                        34 -> aj = decodeStringElement(descriptor, 34)
                        35 -> ak = decodeIntElement(descriptor, 35)
                        36 -> al = decodeSerializableElement(descriptor, 36, ValueHolderSerializer(Int.serializer()), al)
                        37 -> am = decodeSerializableElement(descriptor, 37, ValueHolderSerializer(Double.serializer()), am)
                        38 -> an = decodeStringElement(descriptor, 38)
                        39 -> ao = decodeIntElement(descriptor, 39)
                        // Index 40 is the only element read with decodeLongElement. Its local aq
                        // is a Long to match.
                        40 -> aq = decodeLongElement(descriptor, 40)
                        41 -> at = decodeIntElement(descriptor, 41)
                        42 -> au = decodeIntElement(descriptor, 42)
                        43 -> av = decodeStringElement(descriptor, 43)
                        44 -> aw = decodeIntElement(descriptor, 44)
                        45 -> ax = decodeIntElement(descriptor, 45)
                        46 -> ay = decodeIntElement(descriptor, 46)
                        47 -> az = decodeIntElement(descriptor, 47)
                        48 -> ba = decodeDoubleElement(descriptor, 48)
                        49 -> bb = decodeDoubleElement(descriptor, 49)
                        50 -> bc = decodeDoubleElement(descriptor, 50)
                        51 -> bd = decodeDoubleElement(descriptor, 51)
                        52 -> be = decodeDoubleElement(descriptor, 52)
                        53 -> bf = decodeDoubleElement(descriptor, 53)
                        54 -> bg = decodeBooleanElement(descriptor, 54)
                        55 -> bh = decodeDoubleElement(descriptor, 55)
                        56 -> bi = decodeStringElement(descriptor, 56)
                        57 -> bj = decodeStringElement(descriptor, 57)
                        58 -> bk = decodeStringElement(descriptor, 58)
                        59 -> bl = decodeStringElement(descriptor, 59)
                        60 -> bm = decodeStringElement(descriptor, 60)
                        61 -> bn = decodeStringElement(descriptor, 61)
                        62 -> bo = decodeStringElement(descriptor, 62)
                        63 -> bp = decodeStringElement(descriptor, 63)
                        64 -> bq = decodeStringElement(descriptor, 64)
                        65 -> br = decodeStringElement(descriptor, 65)
                        66 -> bs = decodeStringElement(descriptor, 66)
                        67 -> bt = decodeStringElement(descriptor, 67)
                        68 -> bu = decodeStringElement(descriptor, 68)
                        69 -> bv = decodeStringElement(descriptor, 69)
                        70 -> bw = decodeStringElement(descriptor, 70)
                        71 -> bx = decodeStringElement(descriptor, 71)
                        72 -> cc = decodeStringElement(descriptor, 72)
                        73 -> cd = decodeBooleanElement(descriptor, 73)
                        74 -> ce = decodeBooleanElement(descriptor, 74)
                        75 -> cf = decodeBooleanElement(descriptor, 75)
                        // DECODE_DONE breaks out before the mask update below, so its negative
                        // value is never used as a shift amount.
                        CompositeDecoder.DECODE_DONE -> {
                            break@loop
                        }

                        else -> throw UnknownFieldException(index)
                    }
                    // Mark the decoded element as present; shl only uses the low five bits of the index
                    val bit = 1 shl index
                    // The bit goes to whichever mask covers the index. For example, index 37 goes
                    // to seen1 with 1 shl 37, which shl reduces to 1 shl 5 = 32, bit 5 = 37 - 32.
                    // Index 70 goes to seen2 as 1 shl 6 = 64. A repeated index ORs the same bit
                    // again and leaves the mask unchanged.
                    when {
                        index < 32 -> seen0 = seen0 or bit
                        index < 64 -> seen1 = seen1 or bit
                        else -> seen2 = seen2 or bit
                    }
                }
            }

            // This runs only after all elements are read. An UnknownFieldException or a failing
            // element decode leaves the method before it.
            endStructure(descriptor)
            // The three masks come first, followed by the values from a to cf in descriptor index
            // order. The trailing null fills the constructor's last parameter.
            return SdkConfig(seen0, seen1, seen2, a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, z, aa, ab, ac, ad, ae, af, ag, ah, ai, aj, ak, al, am, an, ao, aq, at, au, av, aw, ax, ay, az, ba, bb, bc, bd, be, bf, bg, bh, bi, bj, bk, bl, bm, bn, bo, bp, bq, br, bs, bt, bu, bv, bw, bx, cc, cd, ce, cf, null
            )
        }
    }

    /**
     * Encoding goes through SdkConfig's write$Self with this same descriptor, so the keys and
     * indices above also decide the output.
     */
    override fun serialize(encoder: Encoder, value: SdkConfig) {
        encoder.beginStructure(descriptor).run {
            // write$Self gets the CompositeEncoder returned by beginStructure, not the outer
            // encoder, so its element writes fall between the opening of the structure and
            // endStructure.
            SdkConfig.`write$Self`(value, this, descriptor)
            endStructure(descriptor)
        }
    }
}

// Serializer for SdkConfigG3. Elements are keyed by short names and are all optional.
internal object SdkConfigG3Serializer : GeneratedSerializer<SdkConfigG3> {
	/**
	 * Keys run from "a" at index 0 to "ao" at index 39. There is no "v", so "w" is index 21, "y"
	 * is 23, and "ah" at index 32 is the first element whose bit lands in seen1.
	 */
	override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.g3", this, 40).apply {
		// Every element is optional, so any subset of keys decodes, including none. Absent
		// elements show up to SdkConfigG3 only as clear bits in the two presence masks.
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
		// "w" is index 21, a Boolean whose presence is bit 0x00200000 of seen0.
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
		// "ah" is index 32. It is the first key past the 32 bits of seen0, so its bit is bit 0 of
		// seen1.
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
	 * One serializer per element, in the descriptor's index order. The Long elements are at 2, 4
	 * and 16, and index 1 uses ValueContainerSerializer(ItemSerializer). Indices 3, 27, 34, 35 and
	 * 38 use ValueContainerSerializers.create with the same three arguments each time.
	 */
	override fun childSerializers(): Array<KSerializer<*>> {
		return arrayOf(
			Boolean.serializer(),
			ValueContainerSerializer(ItemSerializer),
			Long.serializer(),
			ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()),
			Long.serializer(),
			Boolean.serializer(),
			Boolean.serializer(),
			Double.serializer(),
			Int.serializer(),
			String.serializer(),
			Int.serializer(),
			Int.serializer(),
			Boolean.serializer(),
			Int.serializer(),
			Boolean.serializer(),
			String.serializer(),
			Long.serializer(),
			String.serializer(),
			String.serializer(),
			Int.serializer(),
			Double.serializer(),
			Boolean.serializer(),
			String.serializer(),
			Int.serializer(),
			Boolean.serializer(),
			Boolean.serializer(),
			Boolean.serializer(),
			ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()),
			Int.serializer(),
			Int.serializer(),
			Int.serializer(),
			Int.serializer(),
			Int.serializer(),
			Int.serializer(),
			ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()),
			ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()),
			Int.serializer(),
			Int.serializer(),
			ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()),
			Int.serializer()
		)
	}

	/**
	 * Reads one SdkConfigG3. Unlike SdkConfigSerializer, each branch sets presence bits with
	 * literal constants next to each read instead of computing them from the index, and only two
	 * masks are needed for 40 elements.
	 */
	override fun deserialize(decoder: Decoder): SdkConfigG3 {
		// input is the CompositeDecoder for this one structure. All element reads and the final
		// endStructure must go through it rather than through decoder.
		val input = decoder.beginStructure(descriptor)

		// Bits 0 to 7 of seen1 stand for elements 32 to 39, so a full seen1 is 0xFF, which is 255.
		var seen1 = 0

		// One bit per element 0 to 31. Bit 31 is the sign bit, so seen0 with all 32 elements
		// present is -1.
		var seen0 = 0

		// The value locals have no initial value. Each branch below assigns every one of them, and
		// the compiler checks that before the constructor call.
		var p0: Boolean
		// Container and String locals are nullable. In the loop path, one whose key never appears
		// reaches SdkConfigG3 as null.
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
		// value. Both masks then end full: seen0 is -1 and seen1 is 0xFF.
		if (input.decodeSequentially()) {
			// Each read is followed by OR-ing in that element's own bit, here bit 0 for element 0.
			// After element 31, seen0 has every bit set.
			p0 = input.decodeBooleanElement(descriptor, 0)
			seen0 = seen0 or 0x00000001

			// null is the previous value because this branch reads each element once.
			p1 = input.decodeSerializableElement(descriptor, 1, ValueContainerSerializer(ItemSerializer), null)
			seen0 = seen0 or 0x00000002

			p2 = input.decodeLongElement(descriptor, 2)
			seen0 = seen0 or 0x00000004

			p3 = input.decodeSerializableElement(descriptor, 3, ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()), null)
			seen0 = seen0 or 0x00000008

			p4 = input.decodeLongElement(descriptor, 4)
			seen0 = seen0 or 0x00000010

			p5 = input.decodeBooleanElement(descriptor, 5)
			seen0 = seen0 or 0x00000020

			p6 = input.decodeBooleanElement(descriptor, 6)
			seen0 = seen0 or 0x00000040

			p7 = input.decodeDoubleElement(descriptor, 7)
			seen0 = seen0 or 0x00000080

			p8 = input.decodeIntElement(descriptor, 8)
			seen0 = seen0 or 0x00000100

			p9 = input.decodeStringElement(descriptor, 9)
			seen0 = seen0 or 0x00000200

			p10 = input.decodeIntElement(descriptor, 10)
			seen0 = seen0 or 0x00000400

			p11 = input.decodeIntElement(descriptor, 11)
			seen0 = seen0 or 0x00000800

			p12 = input.decodeBooleanElement(descriptor, 12)
			seen0 = seen0 or 0x00001000

			p13 = input.decodeIntElement(descriptor, 13)
			seen0 = seen0 or 0x00002000

			p14 = input.decodeBooleanElement(descriptor, 14)
			seen0 = seen0 or 0x00004000

			p15 = input.decodeStringElement(descriptor, 15)
			seen0 = seen0 or 0x00008000

			p16 = input.decodeLongElement(descriptor, 16)
			seen0 = seen0 or 0x00010000

			p17 = input.decodeStringElement(descriptor, 17)
			seen0 = seen0 or 0x00020000

			p18 = input.decodeStringElement(descriptor, 18)
			seen0 = seen0 or 0x00040000

			p19 = input.decodeIntElement(descriptor, 19)
			seen0 = seen0 or 0x00080000

			p20 = input.decodeDoubleElement(descriptor, 20)
			seen0 = seen0 or 0x00100000

			p21 = input.decodeBooleanElement(descriptor, 21)
			seen0 = seen0 or 0x00200000

			p22 = input.decodeStringElement(descriptor, 22)
			seen0 = seen0 or 0x00400000

			p23 = input.decodeIntElement(descriptor, 23)
			seen0 = seen0 or 0x00800000

			p24 = input.decodeBooleanElement(descriptor, 24)
			seen0 = seen0 or 0x01000000

			p25 = input.decodeBooleanElement(descriptor, 25)
			seen0 = seen0 or 0x02000000

			p26 = input.decodeBooleanElement(descriptor, 26)
			seen0 = seen0 or 0x04000000

			p27 = input.decodeSerializableElement(descriptor, 27, ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()), null)
			seen0 = seen0 or 0x08000000

			p28 = input.decodeIntElement(descriptor, 28)
			seen0 = seen0 or 0x10000000

			p29 = input.decodeIntElement(descriptor, 29)
			seen0 = seen0 or 0x20000000

			p30 = input.decodeIntElement(descriptor, 30)
			seen0 = seen0 or 0x40000000

			p31 = input.decodeIntElement(descriptor, 31)
			// Bit 31 is written as Int.MIN_VALUE because the literal 0x80000000 is too large for
			// an Int and would be typed as a Long.
			seen0 = seen0 or Int.MIN_VALUE

			p32 = input.decodeIntElement(descriptor, 32)
			// Element 32 has no room left in the 32-bit seen0, so counting restarts at bit 0
			// of seen1.
			seen1 = seen1 or 0x00000001

			p33 = input.decodeIntElement(descriptor, 33)
			seen1 = seen1 or 0x00000002

			p34 = input.decodeSerializableElement(descriptor, 34, ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()), null)
			seen1 = seen1 or 0x00000004

			p35 = input.decodeSerializableElement(descriptor, 35, ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()), null)
			seen1 = seen1 or 0x00000008

			p36 = input.decodeIntElement(descriptor, 36)
			seen1 = seen1 or 0x00000010

			p37 = input.decodeIntElement(descriptor, 37)
			seen1 = seen1 or 0x00000020

			p38 = input.decodeSerializableElement(descriptor, 38, ValueContainerSerializer(String.serializer()), null)
			seen1 = seen1 or 0x00000040

			p39 = input.decodeIntElement(descriptor, 39)
			// Element 39 is the last. seen1 now holds 0xFF, matching the eight elements from 32 to
			// 39.
			seen1 = seen1 or 0x00000080
		}
		else {
			// The loop path starts from these values. An element the input never names keeps its
			// value here and its bit stays clear. For example, input holding only "b" ends with
			// seen0 = 2, seen1 = 0 and p0 = false.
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

			// Reads keys in input order until DECODE_DONE. A key given twice overwrites its local
			// with the later value while its bit stays set.
			while (true) {
				var index = input.decodeElementIndex(descriptor)
				// DECODE_DONE is checked before the when, so it never reaches the else branch that
				// throws UnknownFieldException.
				if (index == CompositeDecoder.DECODE_DONE) break
				when (index) {
					0 -> {
						p0 = input.decodeBooleanElement(descriptor, index)
						seen0 = seen0 or 0x00000001
					}
					1 -> {
						// The p1 held so far is passed as the previous value, so a repeated "b"
						// key is decoded with it at hand. The result replaces p1.
						p1 = input.decodeSerializableElement(descriptor, index,
								ValueContainerSerializer(ItemSerializer), p1)
						seen0 = seen0 or 0x00000002
					}
					2 -> {
						p2 = input.decodeLongElement(descriptor, index)
						seen0 = seen0 or 0x00000004
					}
					3 -> {
						p3 = input.decodeSerializableElement(descriptor, index,
								ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()), p3)
						seen0 = seen0 or 0x00000008
					}
					4 -> {
						p4 = input.decodeLongElement(descriptor, index)
						seen0 = seen0 or 0x00000010
					}
					5 -> {
						p5 = input.decodeBooleanElement(descriptor, index)
						seen0 = seen0 or 0x00000020
					}
					6 -> {
						p6 = input.decodeBooleanElement(descriptor, index)
						seen0 = seen0 or 0x00000040
					}
					7 -> {
						p7 = input.decodeDoubleElement(descriptor, index)
						seen0 = seen0 or 0x00000080
					}
					8 -> {
						p8 = input.decodeIntElement(descriptor, index)
						seen0 = seen0 or 0x00000100
					}
					9 -> {
						p9 = input.decodeStringElement(descriptor, index)
						seen0 = seen0 or 0x00000200
					}
					10 -> {
						p10 = input.decodeIntElement(descriptor, index)
						seen0 = seen0 or 0x00000400
					}
					11 -> {
						p11 = input.decodeIntElement(descriptor, index)
						seen0 = seen0 or 0x00000800
					}
					12 -> {
						p12 = input.decodeBooleanElement(descriptor, index)
						seen0 = seen0 or 0x00001000
					}
					13 -> {
						p13 = input.decodeIntElement(descriptor, index)
						seen0 = seen0 or 0x00002000
					}
					14 -> {
						p14 = input.decodeBooleanElement(descriptor, index)
						seen0 = seen0 or 0x00004000
					}
					15 -> {
						p15 = input.decodeStringElement(descriptor, index)
						seen0 = seen0 or 0x00008000
					}
					16 -> {
						p16 = input.decodeLongElement(descriptor, index)
						seen0 = seen0 or 0x00010000
					}
					17 -> {
						p17 = input.decodeStringElement(descriptor, index)
						seen0 = seen0 or 0x00020000
					}
					18 -> {
						p18 = input.decodeStringElement(descriptor, index)
						seen0 = seen0 or 0x00040000
					}
					19 -> {
						p19 = input.decodeIntElement(descriptor, index)
						seen0 = seen0 or 0x00080000
					}
					20 -> {
						p20 = input.decodeDoubleElement(descriptor, index)
						seen0 = seen0 or 0x00100000
					}
					21 -> {
						p21 = input.decodeBooleanElement(descriptor, index)
						seen0 = seen0 or 0x00200000
					}
					22 -> {
						p22 = input.decodeStringElement(descriptor, index)
						seen0 = seen0 or 0x00400000
					}
					23 -> {
						p23 = input.decodeIntElement(descriptor, index)
						seen0 = seen0 or 0x00800000
					}
					24 -> {
						p24 = input.decodeBooleanElement(descriptor, index)
						seen0 = seen0 or 0x01000000
					}
					25 -> {
						p25 = input.decodeBooleanElement(descriptor, index)
						seen0 = seen0 or 0x02000000
					}
					26 -> {
						p26 = input.decodeBooleanElement(descriptor, index)
						seen0 = seen0 or 0x04000000
					}
					27 -> {
						p27 = input.decodeSerializableElement(descriptor, index,
								ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()), p27)
						seen0 = seen0 or 0x08000000
					}
					28 -> {
						p28 = input.decodeIntElement(descriptor, index)
						seen0 = seen0 or 0x10000000
					}
					29 -> {
						p29 = input.decodeIntElement(descriptor, index)
						seen0 = seen0 or 0x20000000
					}
					30 -> {
						p30 = input.decodeIntElement(descriptor, index)
						seen0 = seen0 or 0x40000000
					}
					31 -> {
						p31 = input.decodeIntElement(descriptor, index)
						// Same sign-bit constant as in the sequential branch. Setting element 31
						// makes seen0 negative.
						seen0 = seen0 or Int.MIN_VALUE
					}
					32 -> {
						p32 = input.decodeIntElement(descriptor, index)
						// Index 32 maps to bit 0 of seen1, the same as in the sequential branch.
						seen1 = seen1 or 0x00000001
					}
					33 -> {
						p33 = input.decodeIntElement(descriptor, index)
						seen1 = seen1 or 0x00000002
					}
					34 -> {
						p34 = input.decodeSerializableElement(descriptor, index,
								ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()), p34)
						seen1 = seen1 or 0x00000004
					}
					35 -> {
						p35 = input.decodeSerializableElement(descriptor, index,
								ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()), p35)
						seen1 = seen1 or 0x00000008
					}
					36 -> {
						p36 = input.decodeIntElement(descriptor, index)
						seen1 = seen1 or 0x00000010
					}
					37 -> {
						p37 = input.decodeIntElement(descriptor, index)
						seen1 = seen1 or 0x00000020
					}
					38 -> {
						p38 = input.decodeSerializableElement(descriptor, index,
								ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()), p38)
						seen1 = seen1 or 0x00000040
					}
					39 -> {
						p39 = input.decodeIntElement(descriptor, index)
						seen1 = seen1 or 0x00000080
					}
					else -> throw UnknownFieldException(index)
				}
			}
		}

		// Reached after DECODE_DONE or after the last sequential read. An exception from an
		// element read or from the else branch skips it.
		input.endStructure(descriptor)

		// The two masks go first so SdkConfigG3 knows which of p0..p39 came from the input.
		return SdkConfigG3(
			seen0, seen1, p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13,
			p14, p15, p16, p17, p18, p19, p20, p21, p22, p23, p24, p25, p26, p27, p28, p29,
			p30, p31, p32, p33, p34, p35, p36, p37, p38, p39, null
		)
	}

	/**
	 * Opens the structure, lets SdkConfigG3 write its elements, then closes the structure. The
	 * three steps must keep this order.
	 */
	override fun serialize(encoder: Encoder, value: SdkConfigG3) {
		// output is the CompositeEncoder for this structure, and write$Self writes into it rather
		// than into encoder.
		val output = encoder.beginStructure(descriptor)

		// Writing is handed to SdkConfigG3.write$Self with this same descriptor, so the element
		// names and indices above govern the output as well.
		SdkConfigG3.`write$Self`(value, output, descriptor)

		// endStructure comes only after write$Self has returned, so every element it writes stays
		// inside the structure.
		output.endStructure(descriptor)
	}
}
