/*
 * Holds shared constants: Android ABI names and a native crypto library file name used for
 * SQLCipher setup, plus SQL keywords, brackets and the bind placeholder for building query text.
 */
package com.wellato.sdkcommons.Database;

public class KNYDatabaseConstants {

        /**
         * These match the ABI names Android uses for native library folders.
         */
        public static final String SQLCIPHER_CONFIG_ARMEABI_V7A = "armeabi-v7a";
        public static final String SQLCIPHER_CONFIG_ARM64_V8A = "arm64-v8a";
        public static final String SQLCIPHER_CONFIG_X86 = "x86";
        public static final String SQLCIPHER_CONFIG_X86_64 = "x86_64";
        public static final String SQLCIPHER_LIB_CRYPTO_SO_IN = "libcrypto_3_0_2.so";
        public static final String SPACE = " ";
        public static final String WHERE = "WHERE";
        public static final String OPEN_PARANTHESES = "(";
        public static final String CLOSE_PARANTHESES = ")";
        public static final String OPEN_SQUARE_BRACKET = "[";
        public static final String CLOSE_SQUARE_BRACKET = "]";
        public static final String VALUES = "VALUES";

        /**
         * Stands for each bound value in a statement.
         */
        public static final String PLACEHOLDER = "?";
        public static final int MAX_SQL_QUERY_LENGTH = 500;

}
