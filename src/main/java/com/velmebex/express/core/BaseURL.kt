/*
 * Builds base URLs for the app's API clients and web pages from a ServerMode and a string key.
 * nativeHostUrl and webHostUrl first branch on the key and then on the mode, giving ONLINE,
 * TRAINING and DEVELOP their own host and sending any other mode to an else branch. Each develop
 * URL is built from the shared, mutable debugApiHost when it is looked up. Changing that field
 * therefore redirects later develop lookups without a restart, while release and training hosts
 * stay fixed. The agreement page URLs depend on the current locale language read through
 * LocaleHelper.
 */
package com.velmebex.express.core

import com.velmebex.core.app.ServerMode
import com.velmebex.locale.LocaleHelper

class BaseURL {

    companion object {
        /**
         * Holds scheme, host and port with no trailing slash, and each develop URL appends its own
         * path: the courier API, for example, becomes debugApiHost followed by "/api/courier/v1/".
         * As a companion var it is shared by all callers, and a new value applies from the next
         * lookup on.
         */
        var debugApiHost: String = "http://192.168.0.226:8080"
        private val api_release_host = "https://api.courier.example/api/courier/v1/"
        private val api_training_host = "https://sapi-training.courier.example/api/courier/v1/"

        private val backyard_api_release_host = "https://backyard-api.courier.example/api/backyard/v1/"
        private val backyard_api_training_host = "https://api-training.courier.example/api/backyard/v1/"

        /** Reads debugApiHost on each call, so the debug server setting points it at the chosen host. */
        private val open_debug_url get() = "$debugApiHost/api/pub/v1/"
        private val open_release_url = "https://api.courier.example/api/pub/v1/"
        private val open_training_url = "https://api-training.courier.example/api/pub/v1/"

        /**
         * The release and training php hosts are compile-time constants, but the develop one is a
         * function so that it follows debugApiHost.
         */
        private const val php_training_host = "https://backyard-api-tra.courier.example/api/_/"
        private const val php_debug_host = "http://192.168.0.230:8099"
        private const val php_online_host = "https://backyard-api.courier.example/api/_/"

        /**
         * Like open_debug_url, this and the other get()-backed develop hosts re-read debugApiHost
         * on every access, unlike the plain vals that are fixed once.
         */
        private val award_debug_url get() = "$debugApiHost/"
        private val award_training_url = "http://kit-ui2-tra.courier.example/"
        private val award_release_url = "https://kit-ui2.courier.example/"

        private const val web_training_host = "http://backyard-ui-tra.courier.example/"
        private val web_debug_host get() = "$debugApiHost/"
        private const val web_online_host = "https://backyard-ui.courier.example/"

        private val gasoline_debug_url get() = "$debugApiHost/"
        private val gasoline_training_url = "http://kit-ui2-tra.courier.example/"
        private val gasoline_release_url = "https://kit-ui2.courier.example/"

        /**
         * Keys "pub", "backyard", "php", "update" and "carInfo" have their own groups, and any
         * other key, including a misspelt one, falls to the courier API group. For example,
         * (TRAINING, "backyard") gives backyard_api_training_host and (DEVELOP, "orders") gives
         * api_debug_host().
         */
        fun nativeHostUrl(serverMode: ServerMode, urlType: String): String {
            return when (urlType) {
                "pub" -> {
                    // ServerMode is matched here with an else branch, so a mode other than the
                    // three named ones still gets a URL rather than failing.
                    when (serverMode) {
                        ServerMode.ONLINE -> open_release_url
                        ServerMode.TRAINING -> open_training_url
                        ServerMode.DEVELOP -> open_debug_url
                        else -> open_release_url
                    }
                }

                "backyard" -> {
                    when (serverMode) {
                        ServerMode.ONLINE -> backyard_api_release_host
                        ServerMode.TRAINING -> backyard_api_training_host
                        ServerMode.DEVELOP -> backyard_api_debug_host()
                        else -> backyard_api_release_host
                    }
                }

                "php" -> {
                    when (serverMode) {
                        ServerMode.ONLINE -> php_online_host
                        ServerMode.TRAINING -> php_training_host
                        ServerMode.DEVELOP -> php_debug_host()
                        else -> php_online_host
                    }
                }

                // The app-distribution service of the update check (CheckUpdateKt, UpdateListDialog); the develop
                // server setting points it at debugApiHost as it does the other hosts.
                "update" -> if (serverMode == ServerMode.DEVELOP) "$debugApiHost/apiv2/app/" else "https://www.pgyer.com/apiv2/app/"

                "carInfo" -> {
                    when (serverMode) {
                        ServerMode.ONLINE -> "http://kit-ui.courier.example/"
                        ServerMode.TRAINING -> "http://kit-ui-tra.courier.example/"
                        ServerMode.DEVELOP -> "$debugApiHost/"
                        else -> "http://kit-ui-courier.example/"
                    }
                }

                else -> {
                    when (serverMode) {
                        ServerMode.ONLINE -> api_release_host
                        ServerMode.TRAINING -> api_training_host
                        ServerMode.DEVELOP -> api_debug_host()
                        else -> api_release_host
                    }
                }
            }
        }

        /**
         * Same path as the backyard release host, but placed on the debug server.
         */
        private fun backyard_api_debug_host(): String {
            return "$debugApiHost/api/backyard/v1/"
        }

        /** The php host of the debug server setting (debugApiHost), as the other develop hosts read it. */
        private fun php_debug_host(): String {
            return "$debugApiHost/api/_/"
        }

        /**
         * Public, and also reused by webHostUrl for the "message" key, so both lookups share one
         * develop courier API path.
         */
        fun api_debug_host(): String {
            return "$debugApiHost/api/courier/v1/"
        }

        /**
         * For web pages, "message" returns the courier API hosts rather than a web host. Keys
         * without their own group fall back to the web_* hosts, so (DEVELOP, "help") gives
         * debugApiHost plus "/".
         */
        fun webHostUrl(serverMode: ServerMode, urlType: String): String {
            return when (urlType) {
                "award" -> {
                    when (serverMode) {
                        ServerMode.ONLINE -> award_release_url
                        ServerMode.TRAINING -> award_training_url
                        ServerMode.DEVELOP -> award_debug_url
                        else -> award_release_url
                    }
                }

                "message" -> {
                    when (serverMode) {
                        ServerMode.ONLINE -> api_release_host
                        ServerMode.TRAINING -> api_training_host
                        ServerMode.DEVELOP -> api_debug_host()
                        else -> api_release_host
                    }
                }

                "vehicle_check" -> {
                    when (serverMode) {
                        ServerMode.ONLINE -> web_online_host
                        ServerMode.TRAINING -> web_training_host
                        // Uses the same debugApiHost-plus-slash form as web_debug_host.
                        ServerMode.DEVELOP -> "$debugApiHost/"
                        else -> php_online_host
                    }
                }

                "sop" -> {
                    when (serverMode) {
                        ServerMode.ONLINE -> "https://kit-ui2.courier.example/"
                        ServerMode.TRAINING -> "http://kit-ui2-tra.courier.example/"
                        ServerMode.DEVELOP -> "$debugApiHost/"
                        else -> "https://kit-ui2.courier.example/"
                    }
                }

                "gasoline" -> {
                    when (serverMode) {
                        ServerMode.ONLINE -> gasoline_release_url
                        ServerMode.TRAINING -> gasoline_training_url
                        ServerMode.DEVELOP -> gasoline_debug_url
                        else -> gasoline_release_url
                    }
                }

                else -> {
                    when (serverMode) {
                        ServerMode.ONLINE -> web_online_host
                        ServerMode.TRAINING -> web_training_host
                        ServerMode.DEVELOP -> web_debug_host
                        else -> web_online_host
                    }
                }
            }
        }

        /**
         * Thai gets the page path with no language segment, and any other language puts its code
         * in front of it. For example, "en" yields a path starting "en/outer/insurance-risk/".
         */
        fun insuranceAgreementUrl(): String {
            // The language is read once for the comparison and read again from LocaleHelper when
            // the path is built.
            val language = LocaleHelper.getLocal().language

            return if (language == "th") {
                "https://www.courier.example/outer/insurance-risk/"
            } else {
                "https://www.courier.example/${LocaleHelper.getLocal().language ?: "th"}/outer/insurance-risk/"
            }
        }

        fun specialAreaUrl(): String {
            val language = LocaleHelper.getLocal().language

            return if (language == "th") {
                "https://www.courier.example/outer/area/"
            } else {
                "https://www.courier.example/${LocaleHelper.getLocal().language ?: "th"}/outer/area/"
            }
        }

        fun speedAgreementUrl(): String {
            val language = LocaleHelper.getLocal().language

            return if (language == "th") {
                "https://www.courier.example/outer/speed/"
            } else {
                "https://www.courier.example/${LocaleHelper.getLocal().language ?: "th"}/outer/speed/"
            }
        }

        /**
         * Unlike the three methods above, this always puts the language code in the path, Thai
         * included.
         */
        fun serviceAgreementUrl(): String {
            return "https://www.courier.example/${LocaleHelper.getLocal().language ?: "th"}/company-agreement-app/"
        }

    }
}
