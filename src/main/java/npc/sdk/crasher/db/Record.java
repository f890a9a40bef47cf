/*
 * Holds one crash-report row, whose letter-named setters and getters map to crashtable columns,
 * and turns it into the JSON object sent on upload.
 */
package npc.sdk.crasher.db;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of crashtable: a crash (tag 10) or a handled exception (tag 11).
 */
public class Record {
	/**
	 * Row id, set through a(int); toJson leaves it out.
	 */
	private int id;
	private String type, time, tag, dei, pro, mach, oti, msg, nwt, act, et, log, csc, cpun, uuid;
	/**
	 * crashedNum and maxUploadNum are the counters; ct is set only through setR.
	 */
	private int crashedNum, maxUploadNum, ct;

	/**
	 * Setter and getter names don't line up: b(int) sets crashedNum while b() returns time, and
	 * c(int) sets maxUploadNum.
	 */
	public void a(int v) { id = v; }
	public void setB(String v) { type = v; }
	public void setTime(String v) { time = v; }
	public void setTAG(String v) { tag = v; }
	public void setAppInfo(String v) { dei = v; }
	public void setPro(String v) { pro = v; }
	public void setDeviceStatu(String v) { mach = v; }
	public void g(String v) { oti = v; }
	public void h(String v) { msg = v; }
	public void setJ(String v) { nwt = v; }
	public void setK(String v) { act = v; }
	public void setL(String v) { et = v; }
	public void setM(String v) { log = v; }
	public void setN(String v) { csc = v; }
	public void n(String v) { cpun = v; }
	public void setS(String v) { uuid = v; }
	public void b(int v) { crashedNum = v; }
	public void c(int v) { maxUploadNum = v; }
	public void setR(int v) { ct = v; }

	/**
	 * Getters follow field order, mostly by letter; for example, h() gives msg, k() gives et and
	 * l() gives log.
	 */
	public String a() { return type; }
	public String b() { return time; }
	public String getTAG() { return tag; }
	public String getAppInfo() { return dei; }
	public String e() { return pro; }
	public String f() { return mach; }
	public String g() { return oti; }
	public String h() { return msg; }
	public String i() { return nwt; }
	public String j() { return act; }
	public String k() { return et; }
	public String l() { return log; }
	public String m() { return csc; }
	public String n() { return cpun; }
	public String q() { return uuid; }
	public int o() { return crashedNum; }
	public int p() { return maxUploadNum; }

	/**
	 * Keys match the crashtable column names; putting a null String field through org.json's put
	 * removes that key, so unset fields are simply absent.
	 */
	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("type", type).put("time", time).put("tag", tag).put("dei", dei).put("pro", pro)
				.put("mach", mach).put("oti", oti).put("msg", msg).put("nwt", nwt).put("act", act).put("et", et)
				.put("log", log).put("csc", csc).put("cpun", cpun).put("uuid", uuid).put("crashed_num", crashedNum)
				.put("max_upload_num", maxUploadNum).put("ct", ct);
	}
}
