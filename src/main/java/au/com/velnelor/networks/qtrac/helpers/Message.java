/*
 * Holds the column names, default sort and content URI for a messages table served under the
 * authority in DatabaseAdapter, for use by queries and list adapters.
 */
package au.com.velnelor.networks.qtrac.helpers;

import android.net.Uri;
import android.provider.BaseColumns;

public class Message {
    public Message() {
    }

    public static final class Messages implements BaseColumns {
        private Messages() {
        }

        public static final String ID = "id";
        public static final String TIMESTAMP = "timestamp";
        public static final String SENDER = "sender";
        public static final String MESSAGE_TYPE = "messagetype";
        public static final String DISPLAY_MESSAGE = "displaymessage";
        public static final String RAW_MESSAGE = "rawmessage";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "timestamp";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + DatabaseAdapter.AUTHORITY + "/messages");

        /**
         * Aliases the id column as _id, the name Android cursor adapters look up, then lists the
         * other five columns.
         */
        public static final String[] MESSAGES_LIST_PROJECTION = {ID + " AS _id",
                TIMESTAMP, SENDER, MESSAGE_TYPE, RAW_MESSAGE, DISPLAY_MESSAGE};
    }

}
