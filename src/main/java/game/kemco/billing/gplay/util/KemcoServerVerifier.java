package game.kemco.billing.gplay.util;

import android.os.AsyncTask;

/**
 * A purchase check against the server, run in the background; kemcoBillingV3Act only cancels it.
 */
public abstract class KemcoServerVerifier extends AsyncTask<String, Void, Boolean> {
}
