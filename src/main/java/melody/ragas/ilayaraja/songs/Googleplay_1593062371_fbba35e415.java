/*
 * Opens the store page named by a string resource, building the link for the Amazon store, an
 * alternate market or Google Play, depending on which one MarketLauncher reports.
 */
package melody.ragas.ilayaraja.songs;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1593062371_fbba35e415 {
    public void runIntent(Context context) {
        String subLink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1593062371_fbba35e415_sublink);
        if(MarketLauncher.isAmazonMarket()) {
            String id = MarketLauncher.getAmazonPath(subLink);
            // An empty Amazon id cannot form a link, so the user gets a short toast instead.
            if(id.length() > 0) {
                MarketLauncher.openMarketLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if(MarketLauncher.usesAlternateMarket()) {
            String url = MarketLauncher.getAlternateMarketUrl(context, subLink);
            // A null or empty alternate URL opens nothing and shows no message.
            if(url != null && !url.equals("")) {
                MarketLauncher.openMarketLink(context, url, url);
            }
        } else {
            String storeLink = "", webLink = "";
            if(subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                storeLink = "market://";
                webLink = "http://play.google.com/store/apps/";
            } else if(subLink.startsWith("dev?")) {
                storeLink = "market://";
                webLink = "https://play.google.com/store/apps/";
            } else {
                storeLink = "market://";
                webLink = "http://play.google.com/store/";
            }
            MarketLauncher.openMarketLink(context, storeLink + subLink, webLink + subLink);
        }
    }
}
