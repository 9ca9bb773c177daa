/*
 * Calls the name-appending and version-reporting helpers the way an adapter would, for ZZS17 and
 * for ZZS12, then reads back what AdController.report logged under the "CrackleCore" tag. The
 * expected strings show the order of assembly: the adapter's name goes after the prefix, then the
 * suffix, then the SDK version and the extra text.
 */
package tech.jalvalor.adapter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import tech.jalvalor.core_sdk.core.AdController;
import tech.jalvalor.s3.ZZS17;
import tech.jalvalor.sdkinfo.SdkNameAppender;
import tech.jalvalor.sdkinfo.SdkVersionReporter;
import tech.jalvalor.sdkinfo.ZZS12;

/** The Java helpers build the adapter tag and give it to AdController.report. */
@RunWith(RobolectricTestRunner.class)
public class ReportersTest {

    @Test
    public void reportersGiveTheTagTheyBuildToTheCore() {
        ShadowLog.clear();
        StringBuilder mobileAds = NameSuffixAppender.appendName(ZZS17.Companion.getInstance(),
                new StringBuilder("ssp=s"), "&core=1.2.4&sv=");
        // The key comes first in the log line, a space before the tag.
        VersionReporter.reportAdsVersion(mobileAds, "&av=1.2.4.0", AdController.INSTANCE, "k1");
        StringBuilder other = SdkNameAppender.appendName(new ZZS12(), new StringBuilder("ssp=s"), "&sv=");
        SdkVersionReporter.reportSdkVersion(new ZZS12(), other, "", AdController.INSTANCE, "k2");

        List<String> reported = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrackleCore")) {
            reported.add(item.msg);
        }
        List<String> expected = new ArrayList<>();
        expected.add("k1 ssp=s17&core=1.2.4&sv=23.6.0&av=1.2.4.0");
        expected.add("k2 ssp=s12&sv=0.0.0");
        assertEquals(expected, reported);
        // The plain appender builds "s" + "3" + "-".
        assertEquals("s3-", AdNameAppender.appendName(new ZZS3(), new StringBuilder("s"), "-").toString());
    }
}
