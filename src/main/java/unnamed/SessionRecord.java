package unnamed;

/**
 * Mutable record pairing a name and value with a timestamp and a DiagnosticMatch.
 */
public final class SessionRecord { public String name,value; public long timestamp; public DiagnosticMatch match; }
