/*
 * Writes the SDK config back out field by field, walking its 76 elements in index order 0 to 75.
 * For each plain field it asks the encoder whether defaults are wanted, and leaves out a value
 * equal to its default when they are not. The nullable holder fields h, i, q, al and am are
 * written only when set, each through a ValueHolderSerializer built for its value type. Three
 * 32-bit presence masks cover 96 bits, which is enough for the 76 elements.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * The SDK config that SdkConfigSerializer decodes and encodes (serial name
 * "tech.jalvalor.core_sdk.core.g2"). Each property is named after its wire key. An element the
 * input leaves out comes in as its default ("", 0, 0L, 0.0, false or null), so the presence masks
 * seen0..seen2 need no reading here.
 */
class SdkConfig(
    seen0: Int,
    seen1: Int,
    seen2: Int,
    val a: String,
    val b: String,
    val c: String,
    val d: String,
    val e: String,
    val f: Double,
    val g: Double,
    val h: ValueHolder<String>?,
    val i: ValueHolder<Int>?,
    val j: Int,
    val k: Int,
    val l: Int,
    val m: Int,
    val n: String,
    val o: Int,
    val p: Int,
    val q: ValueHolder<Entry>?,
    val r: Int,
    val s: Int,
    val t: Int,
    val u: Boolean,
    val v: Int,
    val w: Boolean,
    val x: String,
    val z: Int,
    val aa: Int,
    val ab: Int,
    val ac: Int,
    val ad: Int,
    val ae: Int,
    val af: String,
    val ag: Int,
    val ah: String,
    val ai: Int,
    val aj: String,
    val ak: Int,
    val al: ValueHolder<Int>?,
    val am: ValueHolder<Double>?,
    val an: String,
    val ao: Int,
    val aq: Long,
    val at: Int,
    val au: Int,
    val av: String,
    val aw: Int,
    val ax: Int,
    val ay: Int,
    val az: Int,
    val ba: Double,
    val bb: Double,
    val bc: Double,
    val bd: Double,
    val be: Double,
    val bf: Double,
    val bg: Boolean,
    val bh: Double,
    val bi: String,
    val bj: String,
    val bk: String,
    val bl: String,
    val bm: String,
    val bn: String,
    val bo: String,
    val bp: String,
    val bq: String,
    val br: String,
    val bs: String,
    val bt: String,
    val bu: String,
    val bv: String,
    val bw: String,
    val bx: String,
    val cc: String,
    val cd: Boolean,
    val ce: Boolean,
    val cf: Boolean,
    marker: Any?
) {
    // write$Self only writes elements into output, which comes from a structure that is already
    // begun; nothing here opens or ends the structure, so the caller has to end it afterwards.
    companion object {
        /** Writes the fields that differ from their defaults (all of them where the format encodes defaults). */
        @JvmStatic
        @OptIn(ExperimentalSerializationApi::class)
        fun `write$Self`(self: SdkConfig, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Each plain element is written when the format encodes defaults or the value differs
            // from its default. The default tested here has to stay equal to the one a missing key
            // decodes to, or a skipped value would come back different.
            if (output.shouldEncodeElementDefault(serialDesc, 0) || self.a != "") output.encodeStringElement(serialDesc, 0, self.a)
            if (output.shouldEncodeElementDefault(serialDesc, 1) || self.b != "") output.encodeStringElement(serialDesc, 1, self.b)
            if (output.shouldEncodeElementDefault(serialDesc, 2) || self.c != "") output.encodeStringElement(serialDesc, 2, self.c)
            if (output.shouldEncodeElementDefault(serialDesc, 3) || self.d != "") output.encodeStringElement(serialDesc, 3, self.d)
            if (output.shouldEncodeElementDefault(serialDesc, 4) || self.e != "") output.encodeStringElement(serialDesc, 4, self.e)
            // Doubles compare by value, so -0.0 counts as equal to 0.0: it is skipped when
            // defaults are dropped and reads back as 0.0. NaN never equals 0.0, so it is always
            // written.
            if (output.shouldEncodeElementDefault(serialDesc, 5) || self.f != 0.0) output.encodeDoubleElement(serialDesc, 5, self.f)
            if (output.shouldEncodeElementDefault(serialDesc, 6) || self.g != 0.0) output.encodeDoubleElement(serialDesc, 6, self.g)
            // A null holder is never written, whatever shouldEncodeElementDefault says, so null
            // stays absent from the output. A set holder is written as just its inner value,
            // through the String serializer.
            if (self.h != null) output.encodeSerializableElement(serialDesc, 7, ValueHolderSerializer(String.serializer()), self.h)
            // The inner serializer has to match the holder's type parameter: Int here and for al,
            // Double for am, String for h and EntrySerializer for q.
            if (self.i != null) output.encodeSerializableElement(serialDesc, 8, ValueHolderSerializer(Int.serializer()), self.i)
            // With a format that drops defaults, j = 0 writes nothing and j = 5 writes 5 at index
            // 9. The missing key then decodes back to 0, so both values survive a round trip.
            if (output.shouldEncodeElementDefault(serialDesc, 9) || self.j != 0) output.encodeIntElement(serialDesc, 9, self.j)
            if (output.shouldEncodeElementDefault(serialDesc, 10) || self.k != 0) output.encodeIntElement(serialDesc, 10, self.k)
            if (output.shouldEncodeElementDefault(serialDesc, 11) || self.l != 0) output.encodeIntElement(serialDesc, 11, self.l)
            if (output.shouldEncodeElementDefault(serialDesc, 12) || self.m != 0) output.encodeIntElement(serialDesc, 12, self.m)
            if (output.shouldEncodeElementDefault(serialDesc, 13) || self.n != "") output.encodeStringElement(serialDesc, 13, self.n)
            if (output.shouldEncodeElementDefault(serialDesc, 14) || self.o != 0) output.encodeIntElement(serialDesc, 14, self.o)
            if (output.shouldEncodeElementDefault(serialDesc, 15) || self.p != 0) output.encodeIntElement(serialDesc, 15, self.p)
            // q's holder wraps an Entry, which comes out as its plain text through
            // EntrySerializer.
            if (self.q != null) output.encodeSerializableElement(serialDesc, 16, ValueHolderSerializer(EntrySerializer), self.q)
            if (output.shouldEncodeElementDefault(serialDesc, 17) || self.r != 0) output.encodeIntElement(serialDesc, 17, self.r)
            if (output.shouldEncodeElementDefault(serialDesc, 18) || self.s != 0) output.encodeIntElement(serialDesc, 18, self.s)
            if (output.shouldEncodeElementDefault(serialDesc, 19) || self.t != 0) output.encodeIntElement(serialDesc, 19, self.t)
            // A Boolean's default is false, so unless the format encodes defaults, u reaches the
            // output only when it is true.
            if (output.shouldEncodeElementDefault(serialDesc, 20) || self.u) output.encodeBooleanElement(serialDesc, 20, self.u)
            if (output.shouldEncodeElementDefault(serialDesc, 21) || self.v != 0) output.encodeIntElement(serialDesc, 21, self.v)
            if (output.shouldEncodeElementDefault(serialDesc, 22) || self.w) output.encodeBooleanElement(serialDesc, 22, self.w)
            if (output.shouldEncodeElementDefault(serialDesc, 23) || self.x != "") output.encodeStringElement(serialDesc, 23, self.x)
            // Index 24 follows 23 with no gap, although there is no y property between x and z.
            // The indexes count positions in serialDesc, not letters, so adding or moving an
            // element means renumbering every later call to keep matching serialDesc.
            if (output.shouldEncodeElementDefault(serialDesc, 24) || self.z != 0) output.encodeIntElement(serialDesc, 24, self.z)
            if (output.shouldEncodeElementDefault(serialDesc, 25) || self.aa != 0) output.encodeIntElement(serialDesc, 25, self.aa)
            if (output.shouldEncodeElementDefault(serialDesc, 26) || self.ab != 0) output.encodeIntElement(serialDesc, 26, self.ab)
            if (output.shouldEncodeElementDefault(serialDesc, 27) || self.ac != 0) output.encodeIntElement(serialDesc, 27, self.ac)
            if (output.shouldEncodeElementDefault(serialDesc, 28) || self.ad != 0) output.encodeIntElement(serialDesc, 28, self.ad)
            if (output.shouldEncodeElementDefault(serialDesc, 29) || self.ae != 0) output.encodeIntElement(serialDesc, 29, self.ae)
            if (output.shouldEncodeElementDefault(serialDesc, 30) || self.af != "") output.encodeStringElement(serialDesc, 30, self.af)
            if (output.shouldEncodeElementDefault(serialDesc, 31) || self.ag != 0) output.encodeIntElement(serialDesc, 31, self.ag)
            if (output.shouldEncodeElementDefault(serialDesc, 32) || self.ah != "") output.encodeStringElement(serialDesc, 32, self.ah)
            if (output.shouldEncodeElementDefault(serialDesc, 33) || self.ai != 0) output.encodeIntElement(serialDesc, 33, self.ai)
            if (output.shouldEncodeElementDefault(serialDesc, 34) || self.aj != "") output.encodeStringElement(serialDesc, 34, self.aj)
            if (output.shouldEncodeElementDefault(serialDesc, 35) || self.ak != 0) output.encodeIntElement(serialDesc, 35, self.ak)
            // Like h and i, al and am are skipped only when null; an Int or Double held at 0 is
            // still written.
            if (self.al != null) output.encodeSerializableElement(serialDesc, 36, ValueHolderSerializer(Int.serializer()), self.al)
            if (self.am != null) output.encodeSerializableElement(serialDesc, 37, ValueHolderSerializer(Double.serializer()), self.am)
            if (output.shouldEncodeElementDefault(serialDesc, 38) || self.an != "") output.encodeStringElement(serialDesc, 38, self.an)
            if (output.shouldEncodeElementDefault(serialDesc, 39) || self.ao != 0) output.encodeIntElement(serialDesc, 39, self.ao)
            // aq is the only Long in this config, so it is the only field compared with 0L.
            if (output.shouldEncodeElementDefault(serialDesc, 40) || self.aq != 0L) output.encodeLongElement(serialDesc, 40, self.aq)
            // at is 41, right after aq at 40, with no ar or as element between them.
            if (output.shouldEncodeElementDefault(serialDesc, 41) || self.at != 0) output.encodeIntElement(serialDesc, 41, self.at)
            if (output.shouldEncodeElementDefault(serialDesc, 42) || self.au != 0) output.encodeIntElement(serialDesc, 42, self.au)
            if (output.shouldEncodeElementDefault(serialDesc, 43) || self.av != "") output.encodeStringElement(serialDesc, 43, self.av)
            if (output.shouldEncodeElementDefault(serialDesc, 44) || self.aw != 0) output.encodeIntElement(serialDesc, 44, self.aw)
            if (output.shouldEncodeElementDefault(serialDesc, 45) || self.ax != 0) output.encodeIntElement(serialDesc, 45, self.ax)
            if (output.shouldEncodeElementDefault(serialDesc, 46) || self.ay != 0) output.encodeIntElement(serialDesc, 46, self.ay)
            if (output.shouldEncodeElementDefault(serialDesc, 47) || self.az != 0) output.encodeIntElement(serialDesc, 47, self.az)
            if (output.shouldEncodeElementDefault(serialDesc, 48) || self.ba != 0.0) output.encodeDoubleElement(serialDesc, 48, self.ba)
            if (output.shouldEncodeElementDefault(serialDesc, 49) || self.bb != 0.0) output.encodeDoubleElement(serialDesc, 49, self.bb)
            if (output.shouldEncodeElementDefault(serialDesc, 50) || self.bc != 0.0) output.encodeDoubleElement(serialDesc, 50, self.bc)
            if (output.shouldEncodeElementDefault(serialDesc, 51) || self.bd != 0.0) output.encodeDoubleElement(serialDesc, 51, self.bd)
            if (output.shouldEncodeElementDefault(serialDesc, 52) || self.be != 0.0) output.encodeDoubleElement(serialDesc, 52, self.be)
            if (output.shouldEncodeElementDefault(serialDesc, 53) || self.bf != 0.0) output.encodeDoubleElement(serialDesc, 53, self.bf)
            // bg is a Boolean at index 54 between Doubles, so its skip test is its own truth
            // rather than a comparison with 0.0.
            if (output.shouldEncodeElementDefault(serialDesc, 54) || self.bg) output.encodeBooleanElement(serialDesc, 54, self.bg)
            if (output.shouldEncodeElementDefault(serialDesc, 55) || self.bh != 0.0) output.encodeDoubleElement(serialDesc, 55, self.bh)
            if (output.shouldEncodeElementDefault(serialDesc, 56) || self.bi != "") output.encodeStringElement(serialDesc, 56, self.bi)
            if (output.shouldEncodeElementDefault(serialDesc, 57) || self.bj != "") output.encodeStringElement(serialDesc, 57, self.bj)
            if (output.shouldEncodeElementDefault(serialDesc, 58) || self.bk != "") output.encodeStringElement(serialDesc, 58, self.bk)
            if (output.shouldEncodeElementDefault(serialDesc, 59) || self.bl != "") output.encodeStringElement(serialDesc, 59, self.bl)
            if (output.shouldEncodeElementDefault(serialDesc, 60) || self.bm != "") output.encodeStringElement(serialDesc, 60, self.bm)
            if (output.shouldEncodeElementDefault(serialDesc, 61) || self.bn != "") output.encodeStringElement(serialDesc, 61, self.bn)
            if (output.shouldEncodeElementDefault(serialDesc, 62) || self.bo != "") output.encodeStringElement(serialDesc, 62, self.bo)
            if (output.shouldEncodeElementDefault(serialDesc, 63) || self.bp != "") output.encodeStringElement(serialDesc, 63, self.bp)
            if (output.shouldEncodeElementDefault(serialDesc, 64) || self.bq != "") output.encodeStringElement(serialDesc, 64, self.bq)
            if (output.shouldEncodeElementDefault(serialDesc, 65) || self.br != "") output.encodeStringElement(serialDesc, 65, self.br)
            if (output.shouldEncodeElementDefault(serialDesc, 66) || self.bs != "") output.encodeStringElement(serialDesc, 66, self.bs)
            if (output.shouldEncodeElementDefault(serialDesc, 67) || self.bt != "") output.encodeStringElement(serialDesc, 67, self.bt)
            if (output.shouldEncodeElementDefault(serialDesc, 68) || self.bu != "") output.encodeStringElement(serialDesc, 68, self.bu)
            if (output.shouldEncodeElementDefault(serialDesc, 69) || self.bv != "") output.encodeStringElement(serialDesc, 69, self.bv)
            if (output.shouldEncodeElementDefault(serialDesc, 70) || self.bw != "") output.encodeStringElement(serialDesc, 70, self.bw)
            if (output.shouldEncodeElementDefault(serialDesc, 71) || self.bx != "") output.encodeStringElement(serialDesc, 71, self.bx)
            // cc is 72, right after bx at 71; the names skip from bx to cc, but the indexes do
            // not.
            if (output.shouldEncodeElementDefault(serialDesc, 72) || self.cc != "") output.encodeStringElement(serialDesc, 72, self.cc)
            if (output.shouldEncodeElementDefault(serialDesc, 73) || self.cd) output.encodeBooleanElement(serialDesc, 73, self.cd)
            if (output.shouldEncodeElementDefault(serialDesc, 74) || self.ce) output.encodeBooleanElement(serialDesc, 74, self.ce)
            // cf at 75 is the last element, so serialDesc must hold exactly these 76 elements for
            // every index here to be valid.
            if (output.shouldEncodeElementDefault(serialDesc, 75) || self.cf) output.encodeBooleanElement(serialDesc, 75, self.cf)
        }
    }
}
