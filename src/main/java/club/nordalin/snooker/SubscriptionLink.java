/*
 * Accepts only https links to one fixed host with the /pro path and no port or user info, carrying
 * at most one plan query or a contact fragment, never both.
 */
package club.nordalin.snooker;

import java.net.URI;
import java.net.URISyntaxException;

final class SubscriptionLink {
    private SubscriptionLink() {}

    static boolean allowed(String value) {
        if (value == null) return false;
        try {
            URI link = new URI(value);
            if (!"https".equals(link.getScheme()) || !"subscriptions.example".equals(link.getHost())
                    || link.getPort() != -1 || link.getRawUserInfo() != null
                    || !"/pro".equals(link.getRawPath())) {
                return false;
            }
            String query = link.getRawQuery();
            String fragment = link.getRawFragment();
            // matches needs the whole query to fit the pattern, so plan=plus_m3 passes while
            // plan=m2 or an added second parameter fails.
            boolean validQuery = query == null
                    || query.matches("plan=(?:plus_)?(?:m1|m3|m6|y1)");
            boolean validFragment = fragment == null
                    || (query == null && "contact".equals(fragment));
            return validQuery && validFragment;
        } catch (URISyntaxException error) {
            return false;
        }
    }
}
