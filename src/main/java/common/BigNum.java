/*
 * Holds the double behind script values of the "bigger" kind, and applies binary operators when
 * either operand has that kind. operate first reads the right operand as a double. For arithmetic
 * it then turns the left ScriptObj into a bigger in place and updates that BigNum. For comparisons
 * it overwrites the left operand with a boolean.
 */
package common;

import engine.ShaderException;

//用来实现高精度存储的浮点数类，使用double存储
public final class BigNum{
	public double value;
	public BigNum(){}
	/**
	 * Reads number, decimal and bigger values directly; any other kind goes through getStr and
	 * Double.parseDouble, so text that is not numeric throws.
	 */
	public BigNum(ScriptObj p2) {
		double d;
		switch(p2.type()) {
		case 9:d=p2.getBig().value;break;
		case 7:d=p2.getDec();break;
		case 2:
			d=p2.getNum();
			break;
		default:
			d=Double.parseDouble(p2.getStr());
		}
		value=d;
	}
	/**
	 * A number or decimal converts p1 itself to the bigger kind, and the BigNum now stored in p1
	 * is returned, so changing the result changes p1.
	 */
	private static BigNum toBig(ScriptObj p1) {
		double d;
		switch(p1.type()) {
		case 9:return p1.getBig();
		case 7:d=p1.getDec();break;
		case 2:
			d=p1.getNum();
			break;
		default:
			throw new ShaderException("Invalid operation: bigger and "+p1.typeOf());
		}
		return p1.setBig(d);
	}
	private static double toDouble(ScriptObj p) {
		switch(p.type()) {
		case 9:return p.getBig().value;
		case 7:return p.getDec();
		case 2:
			return p.getNum();
		default:
			throw new ShaderException("Invalid operation: bigger and "+p.typeOf());
		}
	}
	/**
	 * p2 is read first, so a right operand that is not numeric throws before p1 changes. Example:
	 * number 7 and bigger 2.5 with op 13 leave p1 as bigger 17.5.
	 */
	public static void operate(ScriptObj p1,ScriptObj p2,int ope) {
		double d2=toDouble(p2);
		BigNum bn;
		switch(ope) {
		case 11:
			bn=toBig(p1);
			bn.value+=d2;
			return;
		case 12:
			bn=toBig(p1);
			bn.value-=d2;
			return;
		case 13:
			bn=toBig(p1);
			bn.value*=d2;
			return;
		case 14:
			bn=toBig(p1);
			bn.value/=d2;
			return;
		case 16:
			bn=toBig(p1);
			bn.value=bn.value%d2;
			return;
		}
		double d1=toDouble(p1);
		switch(ope) {
		case 2:
			p1.setBol(d1>d2);
			return;
		case 3:
			p1.setBol(d1<d2);
			return;
		case 4:
			p1.setBol(d1==d2);
			return;
		case 7:
			p1.setBol(d1!=d2);
			return;
		case 5:
			p1.setBol(d1<=d2);
			return;
		case 6:
			p1.setBol(d1>=d2);
			return;
		}
		throw new ShaderException("Invalid operation: bigger "+ScriptObj.operString(ope)+" "+p2.typeOf());
	}
	/**
	 * Clamping keeps large values finite: 1e40 becomes Float.MAX_VALUE, not infinity.
	 */
	public float floatValue() {
		return (float)(value>0?Math.min(Float.MAX_VALUE, value):Math.max(-Float.MAX_VALUE, value));
	}
	public int intValue() {
		return (int)(value>0?Math.min(Integer.MAX_VALUE, value):Math.max(Integer.MIN_VALUE, value));
	}
	@Override
	public boolean equals(Object obj) {
		BigNum bn=(BigNum)obj;
		return value==bn.value;
	}
	@Override
	public int hashCode() {
		// Adding 0.0f folds -0.0 into 0.0, and equals treats those two as equal, so both must hash
		// alike.
		return Float.floatToIntBits((float)value+0.0f);
	}
	@Override
	public String toString() {
		return Double.toString(value);
	}
}
