/*
 * Parses a strictly shaped JSON diagnostic report and derives a short SHA-256 digest from its
 * event and probe ids. matches then pairs reports of the same event and probe from different
 * nodes.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticMatch {
    public final String eventId,nodeId,nonce,probe,raw,digestHex;public final boolean source;public final int hops;
    public DiagnosticMatch(String value)throws IOException,NoSuchAlgorithmException,JSONException{
        // hops is 3 when expected_hops exists, else 2. An exact key count of 6 or 5, plus the
        // required fields below, means no extra keys are allowed. expected_hops must be exactly
        // Integer 3, and source must be a Boolean.
        JSONObject object=new JSONObject(value);hops=object.has("expected_hops")?3:2;if(object.length()!=(hops==3?6:5)||!(object.get("source") instanceof Boolean)||(hops==3&&!Integer.valueOf(3).equals(object.get("expected_hops"))))throw new IOException();
        eventId=field(object,"event",16);nodeId=field(object,"node",16);nonce=field(object,"nonce",32);probe=field(object,"probe",32);source=object.getBoolean("source");raw=value;
        // The hashed text is the prefix, then eventId and probe, with "/3" appended for three
        // hops; the first 24 hash bytes become 48 lowercase hex characters.
        byte[]hash=MessageDigest.getInstance("SHA-256").digest(("eser/diagnostic/match/v1/"+eventId+probe+(hops==3?"/3":"")).getBytes(StandardCharsets.US_ASCII));StringBuilder b=new StringBuilder(48);for(int i=0;i<24;i++){b.append(Character.forDigit((hash[i]>>>4)&15,16));b.append(Character.forDigit(hash[i]&15,16));}digestHex=b.toString();}
    /**
     * Accepts only strings of exactly length lowercase hex digits and throws IOException
     * otherwise; a missing key makes get throw JSONException.
     */
    public static String field(JSONObject object,String name,int length)throws IOException,JSONException{Object v=object.get(name);if(v instanceof String&&((String)v).matches("[0-9a-f]{"+length+"}"))return(String)v;throw new IOException();}
    /** Same event, probe and hop count, reported by a different node. */
    public final boolean matches(DiagnosticMatch other){return other!=null&&hops==other.hops&&eventId.equals(other.eventId)&&probe.equals(other.probe)&&!nodeId.equals(other.nodeId);}
}
