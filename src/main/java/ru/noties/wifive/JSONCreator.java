/*
 * Builds the JSON text sent in chat datagrams. Every packet carries an integer type and the sender
 * name; message packets also carry the trimmed message text. HandlePacketsThread reads the same
 * keys and type codes on the receiving side.
 */
package ru.noties.wifive;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONCreator {

    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String MESSAGE = "message";

    /**
     * These integer codes travel in the type field and must match on both sender and receiver.
     */
    public static final int TYPE_MESSAGE = 10;
    public static final int TYPE_BYE = 20;
    public static final int TYPE_CHANGE_NAME = 30;
    public static final int TYPE_HI_THERE = 40;

    public static String createMessage(int what, String name, String message) {

        final JSONObject object = new JSONObject();

        try {

            switch (what) {

                case TYPE_MESSAGE:
                    object.put(TYPE, TYPE_MESSAGE);
                    // The message is trimmed before sending; a null message throws
                    // NullPointerException here.
                    object.put(MESSAGE, message.trim());
                    break;

                case TYPE_BYE:
                    object.put(TYPE, TYPE_BYE);
                    break;

                case TYPE_CHANGE_NAME:
                    object.put(TYPE, TYPE_CHANGE_NAME);
                    break;

                case TYPE_HI_THERE:
                    object.put(TYPE, TYPE_HI_THERE);
                    break;

                default:
                    // An unknown code is a programming error and throws rather than producing a
                    // packet without a type.
                    throw new RuntimeException("Unknown type of JSON");

            }

            object.put(NAME, name);

        } catch (JSONException e) {
            // If a put fails, the partially filled object is still returned as JSON text.
            Log.e("METAG", "Json exception in JSONCreator | error: " + e);
        }

        return object.toString();

    }

}
