/*
 * Base for configuration objects that keep their values in a JsonInterface store, using a new
 * ConfigJson when none is given. Equality requires the same concrete class and the same store
 * class, then hands the comparison to the other store's isEqualTo with this store and this
 * object's JSON form; toString and getJsonString read straight from the store.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseConfiguration {

    public JsonInterface storage;

    private Logger logger;

    public BaseConfiguration(JsonInterface jsonInterface) {
         this.logger =  Logger.getRoot().forObject(this);
        // A null argument is replaced here, so storage is set to a real store by the end of
        // construction.
        if (jsonInterface == null) {
            jsonInterface = new ConfigJson();
        }

        this.storage = jsonInterface;
    }

    /**
     * Get the current configuration object as a json object.
     *
     * @return json representation of object.
     */
    public abstract JSONObject toJsonObject();

    @Override
    public boolean equals(final Object obj) {

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }
        BaseConfiguration deviceModel = (BaseConfiguration) obj;
        // Stores of different classes are never equal, even with matching content.
        if (this.storage.getClass() != deviceModel.storage.getClass()) {
            return false;
        }

        return deviceModel.storage.isEqualTo(this.storage, this.toJsonObject());
    }

    @Override
    public String toString() {
        return this.storage.toString();
    }

    public String getJsonString() {
        return this.storage.toJsonString();
    }


    /**
     * If indenting throws a JSONException, it is logged and the compact store text is returned
     * instead.
     */
    private String toIndentedString(int indentSpaces){

        try {
            return this.storage.getJsonObject().toString(indentSpaces);
        } catch (JSONException e) {
            logger.error(e.getMessage());
            logger.logException(e);
        }
        return this.storage.toJsonString();
    }
}
