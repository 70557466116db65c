/*
 * Holds app-wide constants: the package name, the in-app product table whose array index is the
 * item id that purchaseItem receives, the coin reward for rating, reminder and rating-prompt
 * timings, and feature flags.
 */
package zed.playerx.rollnrun_gp;

public interface Config {
    String APP_PKG_NAME = "zed.playerx.rollnrun_gp";

    /////////////// Related to IAP Configs /////////////////////
    boolean debug = true;

    // In-app purchase items, indexed by item id
    static IAP_ITEMS[] IAP_ITEMS_LIST = {
            new IAP_ITEMS(false, "rollnrun.removeads", 0),
            new IAP_ITEMS(true, "rollnrun.4000coins" , 1),
            new IAP_ITEMS(true, "rollnrun.10000coins" , 2),
            new IAP_ITEMS(true, "drollnrun.30000coins" , 3),
            new IAP_ITEMS(true, "rollnrun.60000coins" , 4),
            new IAP_ITEMS(false, "rollnrun.buyallchars" , 5),
            new IAP_ITEMS(false, "rollnrun.buyallthemes" , 6)
    };

    static int COIN_AWARD_ON_RATE = 300;

    /**
     * 1000*60*60*24*3 is 259,200,000 ms. It is computed in int, which it fits, and then widened to
     * long.
     */
    long TIME_INTERVAL_FOR_NOTIFICATION = 1000*60*60*24*3;       // = 3Days

    boolean useChartboostInterstitials = true;

    boolean useVungleVideoOnLaunch = true;
    /**
     * Despite the name, this holds the same three-day span in milliseconds as the notification
     * interval.
     */
    long DAYS_UNTIL_RATE_PROMPT = 1000 * 60 * 60 * 24 * 3; // milliseconds (3 days)
    int LAUNCHES_UNTIL_RATE_PROMPT = 5;
}
