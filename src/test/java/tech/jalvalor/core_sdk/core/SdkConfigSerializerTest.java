/*
 * Round-trips the two config classes through their generated kotlinx.serialization serializers
 * with Json.Default. Keys that are given decode to their getters, and absent keys keep their
 * defaults. Encoding gives back the exact input text. That equality holds because Json.Default
 * leaves out properties that still hold their defaults and writes the rest in declaration order,
 * so each input lists only non-default keys in that order.
 */
package tech.jalvalor.core_sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import kotlinx.serialization.json.Json;
import org.junit.Test;

public class SdkConfigSerializerTest {

    private static final Json JSON = Json.Default;

    @Test
    public void configDecodesGivenKeysWithDefaultsAndEncodesThemBack() {
        String text = "{\"a\":\"id\",\"f\":1.5,\"h\":\"x\",\"q\":\"entry\",\"u\":true,\"z\":7,"
                + "\"aq\":9000000000,\"cc\":\"last\",\"cf\":true}";
        SdkConfig config = JSON.decodeFromString(SdkConfigSerializer.INSTANCE, text);

        assertEquals("id", config.getA());
        assertEquals(1.5, config.getF(), 0);
        assertEquals("x", config.getH().getValue());
        assertEquals("entry", config.getQ().getValue().getValue());
        assertTrue(config.getU());
        assertEquals(7, config.getZ());
        // 9000000000 is past Int's range of about 2.1 billion, so aq has to hold a long.
        assertEquals(9000000000L, config.getAq());
        assertEquals("last", config.getCc());
        assertTrue(config.getCf());
        // These keys are missing from the text, so the getters return their defaults: "", 0, null
        // and false.
        assertEquals("", config.getB());
        assertEquals(0, config.getJ());
        assertNull(config.getI());
        assertFalse(config.getCd());
        assertEquals(text, JSON.encodeToString(SdkConfigSerializer.INSTANCE, config));
    }

    @Test
    public void secondConfigDecodesGivenKeysWithDefaultsAndEncodesThemBack() {
        String text = "{\"a\":true,\"b\":\"item\",\"c\":5,\"j\":\"s\",\"u\":2.5,\"w\":true,\"an\":\"last\",\"ao\":3}";
        SdkConfigG3 config = JSON.decodeFromString(SdkConfigG3Serializer.INSTANCE, text);

        assertTrue(config.getA());
        assertEquals("item", ((Item) config.getB().getValue()).getValue());
        assertEquals(5L, config.getC());
        assertEquals("s", config.getJ());
        assertEquals(2.5, config.getU(), 0);
        assertTrue(config.getW());
        assertEquals("last", config.getAn().getValue());
        assertEquals(3, config.getAo());
        assertNull(config.getD());
        assertNull(config.getP());
        assertEquals(0, config.getI());
        assertEquals(text, JSON.encodeToString(SdkConfigG3Serializer.INSTANCE, config));
    }

    @Test
    public void repeatedKeyKeepsItsLastValue() {
        // a and h each appear twice, and the decoder keeps the later value rather than failing.
        SdkConfig config = JSON.decodeFromString(SdkConfigSerializer.INSTANCE,
                "{\"a\":\"first\",\"h\":\"first\",\"a\":\"second\",\"h\":\"second\"}");

        assertEquals("second", config.getA());
        assertEquals("second", config.getH().getValue());
    }
}
