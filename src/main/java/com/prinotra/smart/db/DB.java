package com.prinotra.smart.db;

import android.provider.BaseColumns;

/**
 * Holds table and column names only. BaseColumns gives each table the standard _ID and _COUNT
 * names.
 */
public final class DB {
    // To prevent someone from accidentally instantiating the DB class,
    // make the constructor private.
    private DB() {}

    /* Inner class that defines the table contents */
    public static final class MediaTable implements BaseColumns {
        public static final String TABLE_NAME = "media";
        public static final String ITEM_NO = "item_no";
        public static final String TYPE = "type";
        public static final String FILE_NAME = "file_name";
        /**
         * The string, not the constant name, is the column name stored in the database. Changing
         * it breaks queries against tables already created with it.
         */
        public static final String DESCRIPTION = "descripton";
        public static final String DPI = "dpi";
        public static final String PATH = "path";
        public static final String ETC = "etc";

        private MediaTable() {}
    }

    /* Inner class that defines the table contents */
    public static final class TextTable implements BaseColumns {
        public static final String TABLE_NAME = "text";
        public static final String ITEM_NO = "item_no";
        public static final String TYPE = "type";
        public static final String TEXT = "text";
        public static final String ETC = "etc";

        private TextTable() {}
    }

    /* Inner class that defines the table contents */
    public static final class UserDataTable implements BaseColumns {
        public static final String TABLE_NAME = "user_data";
        public static final String ITEM_NO = "item_no";
        public static final String TYPE = "type";
        /**
         * Same column strings as TextTable. Each table is told apart only by TABLE_NAME.
         */
        public static final String TEXT = "text";
        public static final String ETC = "etc";

        private UserDataTable() {}
    }

    /* Inner class that defines the table contents */
    public static final class PhoneTable implements BaseColumns {
        public static final String TABLE_NAME = "phone";
        public static final String ITEM_NO = "item_no";
        public static final String TYPE = "type";
        public static final String PHONE_NO = "phone_no";
        public static final String ETC = "etc";

        private PhoneTable() {}
    }

    /* Inner class that defines the table contents */
    public static final class AppTable implements BaseColumns {
        public static final String TABLE_NAME = "app";
        public static final String ITEM_NO = "item_no";
        public static final String TITLE = "title";
        public static final String PACKAGE_NAME = "package_name";
        public static final String ETC = "etc";

        private AppTable() {}
    }

}
