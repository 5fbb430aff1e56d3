package unnamed;

/**
 * Event states, each carrying a Turkish and an English display label.
 */
public enum EventStatus { RECEIVED("Bir cihaza ulaştı","Reached a device"),SEEN("Gördüm","Seen"),CALLING("112\u2019yi arıyorum","I'm calling 112"); public final String labelTr,labelEn; EventStatus(String t,String e){labelTr=t;labelEn=e;} }
