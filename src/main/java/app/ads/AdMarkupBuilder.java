/*
 * Builds request parameters; withAdMarkup stores markup under the "adm" key and returns this
 * builder for chaining.
 */
package app.ads;

import app.billing.AppEventsUtils;

public final class AdMarkupBuilder {

    public JsonObjectWrapper params = new JsonObjectWrapper();

    public final AdMarkupBuilder withAdMarkup(String adMarkup) {
        AppEventsUtils.putString2(params, "adm", adMarkup);
        return this;
    }
}
