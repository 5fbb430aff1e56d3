/*
 * Holds a record body, two id sets and four timestamps. A value of -1 marks a timestamp never set,
 * and tags starts out as the same empty set as ids.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

public final class AccountRecord {
  public final String body;
  public Set<String> ids = Collections.emptySet();
  public Set<String> tags = ids;
  public long lastUpdated = -1L; public long lastSync = -1L; public long lastSeen = -1L; public long lastAttempt = -1L;

  public AccountRecord(String body) {
    this.body = body;
  }
}
