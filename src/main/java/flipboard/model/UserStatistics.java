/*
 * Value object for two magazine counts, with equals and hashCode both built from the two counts;
 * equals requires the exact same class, so a subclass instance never equals one of this class.
 */
package flipboard.model;

import flipboard.model.BaseFavorites;

public class UserStatistics extends BaseFavorites {

    public int contributed_magazine_count;
    public int magazine_contributor_count;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UserStatistics that = (UserStatistics) o;

        if (contributed_magazine_count != that.contributed_magazine_count) {
            return false;
        }
        return magazine_contributor_count == that.magazine_contributor_count;
    }

    @Override
    public int hashCode() {
        int result = contributed_magazine_count;
        // For example, counts 2 and 5 hash to 31*2+5 = 67.
        return 31 * result + magazine_contributor_count;
    }
}
