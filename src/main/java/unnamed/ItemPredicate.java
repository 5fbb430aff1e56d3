/*
 * Two list filters in one Predicate, chosen by kind. Kind 0 passes an ExpiringToken whose token
 * equals the operand string. Any other kind passes a PeerSession whose session id is not a key in
 * the operand tracker's host sessions map. The casts throw if value or operand has the wrong type
 * for the kind.
 */
package unnamed;

import java.util.function.Predicate;

/** Liste filtreleri için koşulları taşır. */
public final class ItemPredicate implements Predicate<Object> {
    public final int kind;
    public final Object operand;

    /**
     * The operand comes first and the kind second, the reverse of the field order.
     */
    public ItemPredicate(Object operand, int kind) {
        this.kind = kind;
        this.operand = operand;
    }

    @Override
    public final boolean test(Object value) {
        switch (kind) {
            case 0:
                return ((ExpiringToken) value).token.equals((String) operand);
            default:
                return !((NearbyTracker) operand).host.sessions.containsKey(((PeerSession) value).session.sessionId);
        }
    }
}
