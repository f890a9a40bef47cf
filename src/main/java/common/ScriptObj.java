/*
 * Tagged script value whose kind decides whether data, num or dec holds the value; booleans live
 * in num as 0 or 1. Setters switch the kind and reset fields. getAry, getAVal, insert and append
 * turn any non-array into an empty array, so a read can change the object. oper_two applies a
 * binary operator in place on the left operand by checking kind pairs in a fixed order. It hands
 * off to BigNum when either side is a bigger, then falls back to generic equality and string
 * concatenation. equals and hashCode let ScriptObjs serve as HashMap keys.
 */
package common;

import core.HashMap;
import core.ObjVector;
import engine.ShaderException;

//脚本变量类，统一数字，字符串，数组和对象
public final class ScriptObj{
	//数据
	private Object data;
	//数据类型：0空，1布尔，2整数，3字符串，4对象，5数组，6引用，7小数，8映射，9高精度
	private int kind;
	/**
	 * Kinds without a length (null, boolean, decimal, bigger, refer, object) give -1.
	 */
	public int length() {
		switch(kind) {
		case 3:return ((String)data).length();
		case 5:return ((ObjVector)data).size();
		case 8:return ((HashMap)data).size();
		case 2:return Toolkit.intLength(num);
		default:return -1;
		}
	}
	/**
	 * Each constructor increments this, so it counts instances created, including the copies made
	 * by copy, append and insert.
	 */
	public static int count;
	//数字数据
	private int num;
	//小数数据
	private float dec;
	public ScriptObj(){
		count++;
	}
	//放入一个数字
	public ScriptObj(int n){
		setNum(n);
		count++;
	}
	//放入一个字符串
	public ScriptObj(String str){
		setStr(str);
		count++;
	}
	//放入一个数组
	public ScriptObj(ObjVector ary){
		setAry(ary);
		count++;
	}
	public ScriptObj(HashMap ary){
		setMap(ary);
		count++;
	}
	//放入一个布尔值
	public ScriptObj(boolean b){
		setBol(b);
		count++;
	}
	//放入一个脚本变量
	public ScriptObj(ScriptObj sobj){
		set(sobj);
		count++;
	}
	//放入一个高精度数字
	public ScriptObj(double d){
		setBig(d);
		count++;
	}
	//放入小数
	public ScriptObj(float f){
		setDec(f);
		count++;
	}
	//数组转化字符串
	private String arrayToString(){
		// Elements are joined by commas with no spaces and strings are not quoted, so an array
		// holding 1 and a prints as [1,a]; nested arrays and maps recurse through toString.
		StringBuffer rets=new StringBuffer();
		rets.append('[');
		ObjVector ary=(ObjVector)data;
		int len=ary.size();
		for(int j=0;j<len;j++){
			rets.append(ary.get(j).toString());
			if(j<len-1)rets.append(',');
		}
		rets.append(']');
		return rets.toString();
	}
	private String mapToString(){
		// The length check works because only '{' comes before the first entry; entry order
		// follows the HashMap iterator.
		StringBuffer rets=new StringBuffer();
		rets.append('{');
		HashMap ary=(HashMap)data;
		HashMap.Iterator it=ary.keys();
		while(it.hasNext()){
			Object key=it.next();
			Object obj=ary.get(key);
			//值为null的键不输出
			if(obj!=null){
				if(rets.length()>1)rets.append(',');
				rets.append(key);
				rets.append(":");
				rets.append(obj.toString());
			}
		}
		rets.append('}');
		return rets.toString();
	}
	@Override
	public String toString(){
		// Strings, objects, references and biggers fall through to data.toString, so a reference
		// prints its target.
		switch(kind){
		case 7:return String.valueOf(dec);
		case 0:return "jsnull";
		case 2:return String.valueOf(num);
		case 1:return num==0?"false":"true";
		case 5:return arrayToString();
		case 8:return mapToString();
		}
		return data.toString();
	}
	/**
	 * Codes 12 and 15 share "-" because 15 is negation in oper_one; an unknown code comes back as
	 * its number.
	 */
	public static String operString(int ope){
		String rets=null;
		switch(ope){
		case 11:return "+";
		case 18:return "&";
		case 17:return "|";
		case 12:case 15:
			return "-";
		case 4:return "==";
		case 7:return "!=";
		case 10:rets="!";break;
		case 13:rets="*";break;
		case 14:rets="/";break;
		case 2:rets=">";break;
		case 6:rets=">=";break;
		case 3:rets="<";break;
		case 5:rets="<=";break;
		case 8:rets="||";break;
		case 19:rets="<<";break;
		case 20:rets=">>";break;
		case 9:rets="&&";break;
		case 16:rets="%";break;
		default:rets=String.valueOf(ope);break;
		}
		return rets;
	}
	/**
	 * A non-map value is discarded and replaced by an empty map. The key is stored as a fresh
	 * ScriptObj, but val is stored and returned as the same object.
	 */
	public ScriptObj setMVal(ScriptObj key,ScriptObj val){
		if(kind!=8){
			kind=8;
			num=0;
			data=new HashMap();
		}
		ScriptObj t=new ScriptObj(key);
		((HashMap)data).put(t,val);
		return val;
	}
	//检查布尔条件，空值视为false
	public boolean checkBol(){
		switch(kind){
		case 1:return num!=0;
		case 0:return false;
		default:throw new ShaderException("Condition not boolean");
		}
	}
	/**
	 * Arrays and maps are copied element by element; other kinds go through set, so strings and
	 * objects share data while a bigger gets its own BigNum.
	 */
	public ScriptObj copy(){
		switch(kind){
		case 5:
			return copyArray();
		case 8:
			return copyMap();
		default:return new ScriptObj(this);
		}
	}
	/**
	 * The value is looked up with the stored key, so keys whose copy is not equal to them (arrays,
	 * maps) still find it.
	 */
	private ScriptObj copyMap(){
		HashMap rets=new HashMap();
		HashMap al=getMap();
		HashMap.Iterator it=al.keys();
		while(it.hasNext()){
			ScriptObj t=(ScriptObj)it.next();
			rets.put(t.copy(),((ScriptObj)al.get(t)).copy());
		}
		return new ScriptObj(rets);
	}
	/**
	 * Each element is copied with copy, so nested arrays and maps are duplicated too.
	 */
	private ScriptObj copyArray(){
		ObjVector rets=new ObjVector();
		ObjVector al=getAry();
		int len=al.size();
		for(int j=0;j<len;j++){
			rets.append(((ScriptObj)al.get(j)).copy());
		}
		return new ScriptObj(rets);
	}
	//运算失败直接抛出异常
	public void oper_two(ScriptObj p2,int oprt){
		// Pairs are tried in order: boolean pairs, decimal on the left, number with decimal,
		// number pairs, any bigger, then generic equality and concatenation; the first match
		// returns.
		if(kind==1&&p2.kind==1){
			switch (oprt){
				case 4:num=num==p2.num?1:0;return;
				case 7:num=num!=p2.num?1:0;return;
				case 8:
					num=num!=0||p2.num!=0?1:0;return;
				case 9:
					num=num!=0&&p2.num!=0?1:0;return;
			}
		}
		// A number on the right is widened to float; comparisons turn this into a boolean, while
		// arithmetic keeps it a decimal.
		if(kind==7){
			if(p2.kind==2||p2.kind==7){
				float p2n=p2.kind==2?p2.num:p2.dec;
				switch (oprt){
					case 2:kind=1;num=this.dec>p2n?1:0;return;
					case 3:kind=1;num=this.dec<p2n?1:0;return;
					case 4:kind=1;num=this.dec==p2n?1:0;return;
					case 5:kind=1;num=this.dec<=p2n?1:0;return;
					case 6:kind=1;num=this.dec>=p2n?1:0;return;
					case 7:kind=1;num=this.dec!=p2n?1:0;return;
					case 11:dec+=p2n;return;
					case 12:kind=7;dec-=p2n;return;
					case 13:kind=7;dec*=p2n;return;
					case 14:kind=7;dec/=p2n;return;
					case 16:kind=7;dec=(dec)%(p2n);return;
				}
			}
		}
		// A number meeting a decimal becomes a decimal: 7 with 2.0 under op 14 gives 3.5.
		if(kind==2&&p2.kind==7){
			switch (oprt){
				case 2:kind=1;num=this.num>p2.dec?1:0;return;
				case 3:kind=1;num=this.num<p2.dec?1:0;return;
				case 4:kind=1;num=this.num==p2.dec?1:0;return;
				case 5:kind=1;num=this.num<=p2.dec?1:0;return;
				case 6:kind=1;num=this.num>=p2.dec?1:0;return;
				case 7:kind=1;num=this.num!=p2.dec?1:0;return;
				case 11:kind=7;dec=this.num+p2.dec;return;
				case 12:kind=7;dec=this.num-p2.dec;return;
				case 13:kind=7;dec=this.num*p2.dec;return;
				case 14:kind=7;dec=this.num/p2.dec;return;
				case 16:kind=7;dec=this.num%p2.dec;return;
			}
		}
		// Integer arithmetic wraps on overflow; 7 with 2 under op 14 gives 3, and a zero divisor
		// throws ArithmeticException.
		if(kind==2&&p2.kind==2){
			switch(oprt){
			case 2:kind=1;num=this.num>p2.num?1:0;return;
			case 3:kind=1;num=this.num<p2.num?1:0;return;
			case 4:kind=1;num=this.num==p2.num?1:0;return;
			case 5:kind=1;num=this.num<=p2.num?1:0;return;
			case 6:kind=1;num=this.num>=p2.num?1:0;return;
			case 7:kind=1;num=this.num!=p2.num?1:0;return;
			case 18:this.num&=p2.num;return;
			case 11:this.num+=p2.num;return;
			case 12:num-=p2.num;return;
			case 13:num*=p2.num;return;
			case 14:num/=p2.num;return;
			case 17:this.num|=p2.num;return;
			case 16:num=(num)%(p2.num);return;
			case 19:num<<=p2.num;return;
			case 20:num>>=p2.num;return;
			}
		}
		// Reached only when no numeric pair above matched; BigNum.operate may turn this into a
		// bigger or a boolean.
		if(this.kind==9||p2.kind==9) {
			BigNum.operate(this, p2, oprt);
			return;
		}
		// Values are equal only when their kinds match and their data are equal, or both are null;
		// a string "1" and a number 1 differ.
		if(oprt==4||oprt==7) {
			boolean bol=(kind==p2.kind)&&(kind==0||data.equals(p2.data));
			if(oprt==7)bol=!bol;
			kind=1;
			num=bol?1:0;
			return;
		}
		// Any other pair under + joins the text forms, so null + "x" gives "jsnullx".
		switch(oprt){
		case 11:
			setStr(this.toString()+p2.toString());return;
		}
		throw new ShaderException("Invalid operation: "+typeOf()+" "+operString(oprt)+" "+p2.typeOf());
	}
	/**
	 * Data is shared, except for a bigger: it gets its own BigNum so that in-place BigNum
	 * arithmetic on one value cannot change the other.
	 */
	public void set(ScriptObj c){
		if(c!=null){
			if(c.kind==9) {
				setBig(((BigNum)c.data).value);
				return;
			}
			this.dec=c.dec;
			this.num=c.num;
			this.kind=c.kind;
			this.data=c.data;
		}
		else clear();
	}
	public void setAry(ObjVector ar){
		if(ar!=null){
			if(kind!=5){
				num=0;
				kind=5;
			}
			data=ar;
		}
		else clear();
	}
	public void setMap(HashMap ar){
		if(kind!=8){
			num=0;
			kind=8;
		}
		data=ar;
	}
	public ObjVector getAry(){
		if(kind!=5){
			num=0;
			kind=5;
			data=new ObjVector();
		}
		return (ObjVector)data;
	}
	/**
	 * The array grows with null entries up to index n, and the returned element is the live one.
	 * Example: size 2 and n 4 append 3 nulls, giving size 5; growth past 9999 throws.
	 */
	public ScriptObj getAVal(int n){
		if(kind!=5){
			kind=5;
			num=0;
			data=new ObjVector();
		}
		ObjVector ls=(ObjVector)data;
		int lsl=(n+1-ls.size());
		if(lsl>0){
			if(ls.size()+lsl>9999) throw new ShaderException("Oversize index "+lsl);
			for(int j=0;j<lsl;j++)ls.append(new ScriptObj());
		}
		return (ScriptObj)ls.get(n);
	}
	public boolean getBol(){
		if(kind==1) return num!=0;
		return false;
	}
	//用数字设置数据
	public void setNum(int n){
		if(kind!=2){
			data=null;
			kind=2;
		}
		num=n;
	}
	/**
	 * Any other kind returns dec truncated toward zero.
	 */
	public int getNum(){
		if(kind==2) return num;
		if(kind==9)return ((BigNum)data).intValue();
		return (int)dec;
	}
	//用小数设置数据
	public void setDec(float n){
		if(kind!=7){
			data=null;
			kind=7;
		}
		dec=n;
	}
	/**
	 * Any other kind returns num widened to float.
	 */
	public float getDec(){
		if(kind==7) return dec;
		if(kind==9)return ((BigNum)data).floatValue();
		return num;
	}
	/**
	 * Reference chains are followed so the stored target is never a reference itself, which lets
	 * getRef resolve in one step.
	 */
	public void setRef(ScriptObj n){
		if(kind!=6){
			num=0;
			kind=6;
		}
		while(n.kind==6) n=(ScriptObj)n.data;
		if(n==this) throw new ShaderException("Self refer error");
		data=n;
	}
	public ScriptObj getRef(){
		if(kind==6) return (ScriptObj)data;
		return this;
	}
	//用布尔值设置数据
	public void setBol(boolean n){
		if(kind!=1){
			data=null;;
			kind=1;
		}
		num=n?1:0;
	}
	/**
	 * An existing BigNum is reused, so anything holding it sees the new value; toBig relies on the
	 * returned instance being the stored one.
	 */
	public BigNum setBig(double d){
		if(kind!=9) {
			kind=9;
			data=new BigNum();
			num=0;
		}
		BigNum bn=(BigNum)data;
		bn.value=d;
		return bn;
	}
	public BigNum getBig(){
		return (BigNum)data;
	}
	//设置一个字符串
	public void setStr(String str){
		if(str!=null){
			if(kind!=3){
				num=0;
				kind=3;
			}
			data=str;
		}
		else clear();
	}
	public String getStr(){
		return (String)data;
	}
	public void setObj(Object str){
		if(str!=null){
			if(kind!=4){
				num=0;
				kind=4;
			}
			data=str;
		}
		else clear();
	}
	public Object getObj(){
		return data;
	}
	public HashMap getMap(){
		return (HashMap)data;
	}
	/**
	 * The lookup uses ScriptObj equals, so number key 1 and decimal key 1.0 find different
	 * entries.
	 */
	public ScriptObj getMVal(ScriptObj idx){
		if(kind!=8) return null;
		HashMap ar=(HashMap)this.data;
		return (ScriptObj)ar.get(idx);
	}
	//插入一个变量到数组，需要数组类型
	public ScriptObj insert(int idx,ScriptObj p){
		if(kind!=5){
			num=0;
			kind=5;
			data=new ObjVector();
		}
		ObjVector ar=(ObjVector)this.data;
		ar.insert(idx, new ScriptObj(p));
		return p;
	}
	public ScriptObj append(ScriptObj p){
		if(kind!=5){
			num=0;
			kind=5;
			data=new ObjVector();
		}
		ObjVector ar=(ObjVector)this.data;
		ar.append(new ScriptObj(p));
		return p;
	}
	//取回类型的文本描述
	public String typeOf(){
		switch(kind){
		case 1:return "boolean";
		case 2:return "number";
		case 7:return "decimal";
		case 3:return "string";
		case 9:return "bigger";
		case 5:return "array";
		case 8:return "map";
		case 6:return "refer";
		case 0:return "null";
		}
		return "object";
	}
	public void clear(){
		kind=0;
		num=0;
		this.data=null;
	}
	//15为取负，10为逻辑非
	public void oper_one(int op) {
		// Negation works in place for bigger, number and decimal. Logical not works only on
		// booleans and null, and null becomes true.
		if(op==15) {
			if(kind==9) ((BigNum)data).value*=-1;
			else if(kind==2) num=-num;
			else if(kind==7) dec=-dec;
			else {
				throw new ShaderException("Invalid operation: "+typeOf()+" "+operString(op));
			}
			return;
		}
		if(op==10) {
			if(kind==1) {
				num=num!=0?0:1;
				return;
			}
			if(kind==0) {
				num=1;
				kind=1;
				return;
			}
		}
		throw new ShaderException("Invalid operation: "+typeOf()+" "+operString(op));
	}
	public int type() {
		return kind;
	}
	@Override
	public boolean equals(Object obj) {
		ScriptObj b=(ScriptObj)obj;
		if(kind!=b.kind) return false;
		switch(kind) {
		case 2:
		case 1:
			return num==b.num;
		case 7:
			return dec==b.dec;
		case 0:
			return true;
		default:
			return data.equals(b.data);
		}
	}
	@Override
	public int hashCode() {
		switch(kind) {
		case 7:
			return Float.floatToIntBits(dec+0.0f);
		case 0:
			return 0;
		case 2:
		case 1:
			return num;
		default:
			return data.hashCode();
		}
	}
	/**
	 * For a non-array, non-map value nothing is removed and null is returned.
	 */
	public ScriptObj remove(ScriptObj ind) {
		if(kind==5) {
			ObjVector ls=(ObjVector)data;
			// A number index removes by position; any other index removes the equal element.
			return (ScriptObj)(ind.kind==2?ls.remove(ind.num):ls.remove(ind));
		}else if(kind==8) return (ScriptObj)((HashMap)data).del(ind);
		return null;
	}
}
