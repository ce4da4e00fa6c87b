/*
 * Holds a fixed table of countries with dial prefixes for a phone-number field, and turns a stored
 * phone string back into a country plus national number. The flag is computed from the ISO code on
 * every read and is not stored. parse() depends on deviceDefault, which depends on the list `all`;
 * a shared prefix resolves to the device country, else to the first such entry in the list.
 * deviceDefault is computed lazily once, on first use by a caller or by parse().
 */
package app.creator.luups.ui.components

import java.util.Locale

/** A calling-code entry for the phone field: display name, ISO code, and dial prefix. */
data class PhoneCountry(val name: String, val iso: String, val dialCode: String) {
    /** Regional-indicator flag derived from the ISO code (no asset needed). */
    val flag: String
        get() = buildString {
            // Each uppercase letter is shifted into the regional-indicator block, so 'A' (0x41)
            // becomes 0x1F1E6. Example: "NO" gives two code points, 0x1F1F3 and 0x1F1F4, which a
            // capable font draws as one flag; an empty iso gives an empty string.
            iso.uppercase().forEach { appendCodePoint(it.code + 0x1F1A5) }
        }

    /**
     * Several entries share a prefix ("+1" for Canada, Dominican Republic, Jamaica and United
     * States; "+7" for Kazakhstan and Russia). parse() returns the device country among them,
     * else the first in `all`.
     */
    companion object {
        /** Supported countries, A→Z by name. */
        val all: List<PhoneCountry> = listOf(
            PhoneCountry("Afghanistan", "AF", "+93"),
            PhoneCountry("Albania", "AL", "+355"),
            PhoneCountry("Algeria", "DZ", "+213"),
            PhoneCountry("Andorra", "AD", "+376"),
            PhoneCountry("Angola", "AO", "+244"),
            PhoneCountry("Argentina", "AR", "+54"),
            PhoneCountry("Armenia", "AM", "+374"),
            PhoneCountry("Australia", "AU", "+61"),
            PhoneCountry("Austria", "AT", "+43"),
            PhoneCountry("Azerbaijan", "AZ", "+994"),
            PhoneCountry("Bahrain", "BH", "+973"),
            PhoneCountry("Bangladesh", "BD", "+880"),
            PhoneCountry("Belarus", "BY", "+375"),
            PhoneCountry("Belgium", "BE", "+32"),
            PhoneCountry("Bolivia", "BO", "+591"),
            PhoneCountry("Bosnia and Herzegovina", "BA", "+387"),
            PhoneCountry("Brazil", "BR", "+55"),
            PhoneCountry("Bulgaria", "BG", "+359"),
            PhoneCountry("Cambodia", "KH", "+855"),
            PhoneCountry("Cameroon", "CM", "+237"),
            PhoneCountry("Canada", "CA", "+1"),
            PhoneCountry("Chile", "CL", "+56"),
            PhoneCountry("China", "CN", "+86"),
            PhoneCountry("Colombia", "CO", "+57"),
            PhoneCountry("Costa Rica", "CR", "+506"),
            PhoneCountry("Croatia", "HR", "+385"),
            PhoneCountry("Cuba", "CU", "+53"),
            PhoneCountry("Cyprus", "CY", "+357"),
            PhoneCountry("Czechia", "CZ", "+420"),
            PhoneCountry("Denmark", "DK", "+45"),
            PhoneCountry("Dominican Republic", "DO", "+1"),
            PhoneCountry("Ecuador", "EC", "+593"),
            PhoneCountry("Egypt", "EG", "+20"),
            PhoneCountry("El Salvador", "SV", "+503"),
            PhoneCountry("Estonia", "EE", "+372"),
            PhoneCountry("Ethiopia", "ET", "+251"),
            PhoneCountry("Faroe Islands", "FO", "+298"),
            PhoneCountry("Finland", "FI", "+358"),
            PhoneCountry("France", "FR", "+33"),
            PhoneCountry("Georgia", "GE", "+995"),
            PhoneCountry("Germany", "DE", "+49"),
            PhoneCountry("Ghana", "GH", "+233"),
            PhoneCountry("Greece", "GR", "+30"),
            PhoneCountry("Greenland", "GL", "+299"),
            PhoneCountry("Guatemala", "GT", "+502"),
            PhoneCountry("Honduras", "HN", "+504"),
            PhoneCountry("Hong Kong", "HK", "+852"),
            PhoneCountry("Hungary", "HU", "+36"),
            PhoneCountry("Iceland", "IS", "+354"),
            PhoneCountry("India", "IN", "+91"),
            PhoneCountry("Indonesia", "ID", "+62"),
            PhoneCountry("Iran", "IR", "+98"),
            PhoneCountry("Iraq", "IQ", "+964"),
            PhoneCountry("Ireland", "IE", "+353"),
            PhoneCountry("Israel", "IL", "+972"),
            PhoneCountry("Italy", "IT", "+39"),
            PhoneCountry("Jamaica", "JM", "+1"),
            PhoneCountry("Japan", "JP", "+81"),
            PhoneCountry("Jordan", "JO", "+962"),
            PhoneCountry("Kazakhstan", "KZ", "+7"),
            PhoneCountry("Kenya", "KE", "+254"),
            PhoneCountry("Kuwait", "KW", "+965"),
            PhoneCountry("Latvia", "LV", "+371"),
            PhoneCountry("Lebanon", "LB", "+961"),
            PhoneCountry("Libya", "LY", "+218"),
            PhoneCountry("Liechtenstein", "LI", "+423"),
            PhoneCountry("Lithuania", "LT", "+370"),
            PhoneCountry("Luxembourg", "LU", "+352"),
            PhoneCountry("Malaysia", "MY", "+60"),
            PhoneCountry("Malta", "MT", "+356"),
            PhoneCountry("Mexico", "MX", "+52"),
            PhoneCountry("Moldova", "MD", "+373"),
            PhoneCountry("Monaco", "MC", "+377"),
            PhoneCountry("Mongolia", "MN", "+976"),
            PhoneCountry("Montenegro", "ME", "+382"),
            PhoneCountry("Morocco", "MA", "+212"),
            PhoneCountry("Nepal", "NP", "+977"),
            PhoneCountry("Netherlands", "NL", "+31"),
            PhoneCountry("New Zealand", "NZ", "+64"),
            PhoneCountry("Nigeria", "NG", "+234"),
            PhoneCountry("North Macedonia", "MK", "+389"),
            PhoneCountry("Norway", "NO", "+47"),
            PhoneCountry("Oman", "OM", "+968"),
            PhoneCountry("Pakistan", "PK", "+92"),
            PhoneCountry("Panama", "PA", "+507"),
            PhoneCountry("Paraguay", "PY", "+595"),
            PhoneCountry("Peru", "PE", "+51"),
            PhoneCountry("Philippines", "PH", "+63"),
            PhoneCountry("Poland", "PL", "+48"),
            PhoneCountry("Portugal", "PT", "+351"),
            PhoneCountry("Qatar", "QA", "+974"),
            PhoneCountry("Romania", "RO", "+40"),
            PhoneCountry("Russia", "RU", "+7"),
            PhoneCountry("Saudi Arabia", "SA", "+966"),
            PhoneCountry("Serbia", "RS", "+381"),
            PhoneCountry("Singapore", "SG", "+65"),
            PhoneCountry("Slovakia", "SK", "+421"),
            PhoneCountry("Slovenia", "SI", "+386"),
            PhoneCountry("South Africa", "ZA", "+27"),
            PhoneCountry("South Korea", "KR", "+82"),
            PhoneCountry("Spain", "ES", "+34"),
            PhoneCountry("Sri Lanka", "LK", "+94"),
            PhoneCountry("Sweden", "SE", "+46"),
            PhoneCountry("Switzerland", "CH", "+41"),
            PhoneCountry("Taiwan", "TW", "+886"),
            PhoneCountry("Thailand", "TH", "+66"),
            PhoneCountry("Tunisia", "TN", "+216"),
            PhoneCountry("Turkey", "TR", "+90"),
            PhoneCountry("Ukraine", "UA", "+380"),
            PhoneCountry("United Arab Emirates", "AE", "+971"),
            PhoneCountry("United Kingdom", "GB", "+44"),
            PhoneCountry("United States", "US", "+1"),
            PhoneCountry("Uruguay", "UY", "+598"),
            PhoneCountry("Venezuela", "VE", "+58"),
            PhoneCountry("Vietnam", "VN", "+84"),
        )

        /** The device/locale country, else Norway, else the first entry. */
        val deviceDefault: PhoneCountry by lazy {
            // The locale country can be an empty string, which matches no entry and falls through
            // to the next choice. Because of `lazy`, a locale change after first access is not
            // picked up.
            val iso = Locale.getDefault().country.uppercase()
            // all[0] is the first entry alphabetically and is reached only if "NO" is also missing
            // from the list.
            all.firstOrNull { it.iso == iso } ?: all.firstOrNull { it.iso == "NO" } ?: all[0]
        }

        /**
         * Split a stored phone ("+47911…", bare national, or empty) into the country +
         * national number. Longest-matching dial prefix wins; anything without a known
         * `+code` keeps the literal text under the device default country. Matching is on
         * digits only, so separators are ignored.
         */
        fun parse(phone: String): Pair<PhoneCountry, String> {
            // Trimming first means leading or trailing spaces neither block the "+" check nor end
            // up in the returned text.
            val s = phone.trim()
            // Covers empty input, which returns the default country and an empty string.
            if (!s.startsWith("+")) return deviceDefault to s
            // Example: "+47 911 22 333" becomes "+4791122333". A lone "+" stays "+" and matches
            // nothing.
            val digits = "+" + s.drop(1).filter { it.isDigit() }
            // Among codes of equal length the device country comes first, then the alphabetical
            // order of `all`. For "+1..." on a US device United States wins, elsewhere the first
            // "+1" entry, Canada. A new sorted copy is built on every call.
            val byLength = all.sortedWith(
                compareByDescending<PhoneCountry> { it.dialCode.length }.thenByDescending { it == deviceDefault },
            )
            byLength.firstOrNull { digits.startsWith(it.dialCode) }?.let {
                // The national part comes from the digits-only string, so separators are gone.
                // Example: "+47 911 22 333" gives Norway and "91122333".
                return it to digits.drop(it.dialCode.length)
            }
            // Unlike the matched path, this keeps the trimmed input unchanged, including its "+"
            // and any separators. Example: "+999 12" returns the default country with "+999 12".
            return deviceDefault to s // unrecognised code: show as-entered rather than guess
        }
    }
}
