/*
 * Writes the second SDK config back out element by element, in index order 0 to 39. A plain value
 * is left out when it equals its default, unless the format encodes defaults; nullable strings and
 * containers are written only when non-null. Containers go through ValueContainerSerializer: b
 * with ItemSerializer, and d, ac, aj, ak and an through ValueContainerSerializers.create, which
 * returns a String serializer. Two 32-bit presence masks cover 64 bits, which is enough for the 40
 * elements.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * The second SDK config, which SdkConfigG3Serializer decodes and encodes (serial name
 * "tech.jalvalor.core_sdk.core.g3"). Each property is named after its wire key. An element the
 * input leaves out comes in as its default (0, 0L, 0.0, false or null), so the presence masks
 * seen0 and seen1 need no reading here.
 */
internal class SdkConfigG3(
    seen0: Int,
    seen1: Int,
    val a: Boolean,
    val b: ValueContainer<*>?,
    val c: Long,
    val d: ValueContainer<*>?,
    val e: Long,
    val f: Boolean,
    val g: Boolean,
    val h: Double,
    val i: Int,
    val j: String?,
    val k: Int,
    val l: Int,
    val m: Boolean,
    val n: Int,
    val o: Boolean,
    val p: String?,
    val q: Long,
    val r: String?,
    val s: String?,
    val t: Int,
    val u: Double,
    val w: Boolean,
    val x: String?,
    val y: Int,
    val z: Boolean,
    val aa: Boolean,
    val ab: Boolean,
    val ac: ValueContainer<*>?,
    val ad: Int,
    val ae: Int,
    val af: Int,
    val ag: Int,
    val ah: Int,
    val ai: Int,
    val aj: ValueContainer<*>?,
    val ak: ValueContainer<*>?,
    val al: Int,
    val am: Int,
    val an: ValueContainer<*>?,
    val ao: Int,
    marker: Any?
) {
    /**
     * As with SdkConfig, output belongs to a structure that is already begun; write$Self writes
     * only the elements and leaves ending the structure to its caller.
     */
    companion object {
        /** Writes the fields that differ from their defaults (all of them where the format encodes defaults). */
        @JvmStatic
        @OptIn(ExperimentalSerializationApi::class)
        fun `write$Self`(self: SdkConfigG3, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // a is written when defaults are encoded or when a is true; otherwise false, its
            // default, is left out.
            if (output.shouldEncodeElementDefault(serialDesc, 0) || self.a) output.encodeBooleanElement(serialDesc, 0, self.a)
            // b's container must hold an Item, because the container serializer hands the value on
            // to ItemSerializer with an unchecked cast; it comes out as the item's text.
            if (self.b != null) output.encodeSerializableElement(serialDesc, 1, ValueContainerSerializer(ItemSerializer), self.b)
            if (output.shouldEncodeElementDefault(serialDesc, 2) || self.c != 0L) output.encodeLongElement(serialDesc, 2, self.c)
            // create ignores its first two arguments and returns
            // ValueContainerSerializer(String.serializer()), so d must hold a String; a value of
            // any other type fails when it is written.
            if (self.d != null) output.encodeSerializableElement(serialDesc, 3, ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()), self.d)
            if (output.shouldEncodeElementDefault(serialDesc, 4) || self.e != 0L) output.encodeLongElement(serialDesc, 4, self.e)
            if (output.shouldEncodeElementDefault(serialDesc, 5) || self.f) output.encodeBooleanElement(serialDesc, 5, self.f)
            if (output.shouldEncodeElementDefault(serialDesc, 6) || self.g) output.encodeBooleanElement(serialDesc, 6, self.g)
            if (output.shouldEncodeElementDefault(serialDesc, 7) || self.h != 0.0) output.encodeDoubleElement(serialDesc, 7, self.h)
            if (output.shouldEncodeElementDefault(serialDesc, 8) || self.i != 0) output.encodeIntElement(serialDesc, 8, self.i)
            // The nullable strings j, p, r, s and x are written only when non-null, even in
            // formats that encode defaults, so a null reads back as an absent key.
            if (self.j != null) output.encodeStringElement(serialDesc, 9, self.j)
            if (output.shouldEncodeElementDefault(serialDesc, 10) || self.k != 0) output.encodeIntElement(serialDesc, 10, self.k)
            if (output.shouldEncodeElementDefault(serialDesc, 11) || self.l != 0) output.encodeIntElement(serialDesc, 11, self.l)
            if (output.shouldEncodeElementDefault(serialDesc, 12) || self.m) output.encodeBooleanElement(serialDesc, 12, self.m)
            if (output.shouldEncodeElementDefault(serialDesc, 13) || self.n != 0) output.encodeIntElement(serialDesc, 13, self.n)
            if (output.shouldEncodeElementDefault(serialDesc, 14) || self.o) output.encodeBooleanElement(serialDesc, 14, self.o)
            if (self.p != null) output.encodeStringElement(serialDesc, 15, self.p)
            // q is a Long compared with 0L, like c at 2 and e at 4.
            if (output.shouldEncodeElementDefault(serialDesc, 16) || self.q != 0L) output.encodeLongElement(serialDesc, 16, self.q)
            if (self.r != null) output.encodeStringElement(serialDesc, 17, self.r)
            if (self.s != null) output.encodeStringElement(serialDesc, 18, self.s)
            if (output.shouldEncodeElementDefault(serialDesc, 19) || self.t != 0) output.encodeIntElement(serialDesc, 19, self.t)
            if (output.shouldEncodeElementDefault(serialDesc, 20) || self.u != 0.0) output.encodeDoubleElement(serialDesc, 20, self.u)
            // w is index 21, right after u at 20, with no v between them; the indexes follow
            // positions in serialDesc, not names.
            if (output.shouldEncodeElementDefault(serialDesc, 21) || self.w) output.encodeBooleanElement(serialDesc, 21, self.w)
            if (self.x != null) output.encodeStringElement(serialDesc, 22, self.x)
            if (output.shouldEncodeElementDefault(serialDesc, 23) || self.y != 0) output.encodeIntElement(serialDesc, 23, self.y)
            if (output.shouldEncodeElementDefault(serialDesc, 24) || self.z) output.encodeBooleanElement(serialDesc, 24, self.z)
            if (output.shouldEncodeElementDefault(serialDesc, 25) || self.aa) output.encodeBooleanElement(serialDesc, 25, self.aa)
            if (output.shouldEncodeElementDefault(serialDesc, 26) || self.ab) output.encodeBooleanElement(serialDesc, 26, self.ab)
            // ac, aj, ak and an use the same String container serializer as d, so each must also
            // hold a String.
            if (self.ac != null) output.encodeSerializableElement(serialDesc, 27, ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()), self.ac)
            if (output.shouldEncodeElementDefault(serialDesc, 28) || self.ad != 0) output.encodeIntElement(serialDesc, 28, self.ad)
            if (output.shouldEncodeElementDefault(serialDesc, 29) || self.ae != 0) output.encodeIntElement(serialDesc, 29, self.ae)
            if (output.shouldEncodeElementDefault(serialDesc, 30) || self.af != 0) output.encodeIntElement(serialDesc, 30, self.af)
            if (output.shouldEncodeElementDefault(serialDesc, 31) || self.ag != 0) output.encodeIntElement(serialDesc, 31, self.ag)
            if (output.shouldEncodeElementDefault(serialDesc, 32) || self.ah != 0) output.encodeIntElement(serialDesc, 32, self.ah)
            if (output.shouldEncodeElementDefault(serialDesc, 33) || self.ai != 0) output.encodeIntElement(serialDesc, 33, self.ai)
            if (self.aj != null) output.encodeSerializableElement(serialDesc, 34, ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()), self.aj)
            if (self.ak != null) output.encodeSerializableElement(serialDesc, 35, ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()), self.ak)
            if (output.shouldEncodeElementDefault(serialDesc, 36) || self.al != 0) output.encodeIntElement(serialDesc, 36, self.al)
            if (output.shouldEncodeElementDefault(serialDesc, 37) || self.am != 0) output.encodeIntElement(serialDesc, 37, self.am)
            if (self.an != null) output.encodeSerializableElement(serialDesc, 38, ValueContainerSerializers.create(String.serializer(), "typeSerial0", String.serializer()), self.an)
            // ao at 39 is the last element, so serialDesc must hold these 40 elements for every
            // index here to be valid.
            if (output.shouldEncodeElementDefault(serialDesc, 39) || self.ao != 0) output.encodeIntElement(serialDesc, 39, self.ao)
        }
    }
}
