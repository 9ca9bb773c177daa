package cn.thinkingdata.analytics.h.r;

import cn.thinkingdata.analytics.h.k;

import org.json.JSONObject;

/**
 * One event kept by b_2: its type (a), name (b), properties (c), the token of the instance it
 * is for (d, empty for all), its scope (e: 1 auto-push instances, 2 and above by token) and, for a
 * track event, its mode (f: 0 tracked, 2 debug only).
 */
public class a_2 {
    public final k a;
    public final String b;
    public final JSONObject c;
    public final String d;
    public final int e;
    public final int f;

    public a_2(k a, String b, JSONObject c, String d, int e, int f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
