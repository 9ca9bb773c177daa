package tech.jalvalor.s8;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import tech.jalvalor.core_sdk.core.AdFormat;
import tech.jalvalor.s13.VideoCallback;
import tech.jalvalor.s13.VideoMrecSSPInterface;

/** Test double of the optional video adapter that ZZS13 finds by reflection: its init completes at once. */
public class ZZS8 implements VideoMrecSSPInterface {
    @Override
    public void init(Context context, Function0<Unit> onComplete) {
        onComplete.invoke();
    }

    @Override
    public void loadVideo(Context context, String adUnitId, AdFormat adFormat, VideoCallback callback) {
        callback.onFailure();
    }

    @Override
    public void destroyVideo(Object ad) {
    }
}
