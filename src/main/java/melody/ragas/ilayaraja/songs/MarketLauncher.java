package melody.ragas.ilayaraja.songs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens store pages: in the store app where one is installed, else on the web.
 */
public final class MarketLauncher {
    /**
     * The alternate market's URL prefix, chosen when the app is built; empty in this build, which
     * targets Google Play.
     */
    static final String ALTERNATE_MARKET_URL = "";

    private MarketLauncher() {
    }

    /**
     * True on Amazon's own devices, whose store is Amazon's.
     */
    public static boolean isAmazonMarket() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * A Google Play sublink in the form Amazon's store links take: "details?id=PKG" gives
     * "android?p=PKG", "search?q=TERMS" gives "android?s=TERMS"; any other gives "".
     */
    public static String getAmazonPath(String subLink) {
        if(subLink.startsWith("details?id=")) {
            return "android?p=" + subLink.substring("details?id=".length());
        } else if(subLink.startsWith("search?q=")) {
            return "android?s=" + subLink.substring("search?q=".length());
        }
        return "";
    }

    public static boolean usesAlternateMarket() {
        return ALTERNATE_MARKET_URL.length() > 0;
    }

    public static String getAlternateMarketUrl(Context context, String subLink) {
        return ALTERNATE_MARKET_URL + context.getPackageName();
    }

    /**
     * Views the market uri where an installed app handles it, else the web URL.
     */
    public static void openMarketLink(Context context, String marketUri, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        if(intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
        }
        if(!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
