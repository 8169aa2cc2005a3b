package com.solvavo.ffi;

import com.wellato.nativelogin.KonyoAuthLogin;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaNil;

/**
 * Bridges the "nativelogin" script namespace to KonyoAuthLogin. Every call returns a two-element
 * array: a value or nil, then a status of 0.0.
 */
public class N_nativelogin extends JSLibrary {

	public static final String nativecreaterequest = "nativecreaterequest";
	public static final String nativesenddata = "nativesenddata";
	public static final String nativesetrequesthdr = "nativesetrequesthdr";
	public static final String nativecreategetrequest = "nativecreategetrequest";
	public static final String nativecreatedeleterequest = "nativecreatedeleterequest";
	public static final String nativesenddeleterequest = "nativesenddeleterequest";
	/**
	 * execute dispatches on the index into this array, so reordering entries changes which method
	 * a script name calls.
	 */
	String methods[] = { nativecreaterequest, nativesenddata,
			nativesetrequesthdr, nativecreategetrequest, nativecreatedeleterequest, nativesenddeleterequest };
	Library libs[] = null;

	public N_nativelogin() {
	}

	@Override
	public Library[] getClasses() {
		// No library classes are exposed, only the methods listed above.
		libs = new Library[0];
		return libs;
	}

	@Override
	public Object[] execute(int idx, Object parammanager[]) {

		int size = parammanager.length;
		Object aobj[] = null;

		// An index outside 0 to 5 returns null. A wrong argument count returns {100.0, "Invalid
		// Params"} without calling KonyoAuthLogin.
		switch (idx) {

		case 0:
			if (size == 1) {
				String str = null;
				// Script nil and Java null both reach the callee as null.
				if (parammanager[0] != null
						&& parammanager[0] != LuaNil.nil) {
					str = (String) parammanager[0];
				}
				aobj = nativecreaterequest(str);
			} else {
				aobj = (new Object[] { new Double(100D), "Invalid Params" });
			}

			break;
		case 1:
			if (size == 1) {
				String str = null;
				if (parammanager[0] != null
						&& parammanager[0] != LuaNil.nil) {
					str = (String) parammanager[0];
				}
				aobj = nativesenddata(str);
			} else {
				aobj = (new Object[] { new Double(100D), "Invalid Params" });
			}
			break;
		case 2:
			if (size == 2) {
				String str = null;
				if (parammanager[0] != null
						&& parammanager[0] != LuaNil.nil) {
					str = (String) parammanager[0];
				}
				String str1 = null;
				if (parammanager[1] != null
						&& parammanager[1] != LuaNil.nil) {
					str1 = (String) parammanager[1];
				}
				aobj = nativesetrequesthdr(str, str1);
			} else {
				aobj = (new Object[] { new Double(100D), "Invalid Params" });
			}
			break;
		case 3:
			if (size == 1) {
				String str = null;
				if (parammanager[0] != null
						&& parammanager[0] != LuaNil.nil) {
					str = (String) parammanager[0];
				}
				aobj = nativecreategetrequest(str);
			} else {
				aobj = (new Object[] { new Double(100D), "Invalid Params" });
			}
			break;
		case 4:
			if (size == 1) {
				String str = null;
				if (parammanager[0] != null
						&& parammanager[0] != LuaNil.nil) {
					str = (String) parammanager[0];
				}
				aobj = nativecreatedeleterequest(str);
			} else {
				aobj = (new Object[] { new Double(100D), "Invalid Params" });
			}
			break;
		case 5:
			if (size == 2) {
				String str = null;
				if (parammanager[0] != null
						&& parammanager[0] != LuaNil.nil) {
					str = (String) parammanager[0];
				}
				Function range = null;
				if (parammanager[1] != null
						&& parammanager[1] != LuaNil.nil) {
					// The second argument is a script callback passed on to sendRequestData.
					range = (Function) parammanager[1];
				}
				aobj = nativesenddeleterequest(str, range);
			} else {
				aobj = (new Object[] { new Double(100D), "Invalid Params" });
			}
		}

		return aobj;
	}

	@Override
	public String[] getMethods() {
		return methods;
	}

	public final Object[] nativecreaterequest(String str) {
		Object aobj[] = new Object[2];
		KonyoAuthLogin.createRequest(str);
		aobj[0] = LuaNil.nil;
		aobj[1] = new Double(0);
		return aobj;
	}

	public final Object[] nativesenddata(String dataStr) {
		Object resultset[] = new Object[2];
		// Only this call returns a value from KonyoAuthLogin; the others put nil in the first
		// slot.
		resultset[0] = KonyoAuthLogin.sendData(dataStr);
		resultset[1] = new Double(0);
		return resultset;
	}

	public final Object[] nativesetrequesthdr(String key, String value) {
		Object aobj[] = new Object[2];
		KonyoAuthLogin.setRequestHeader(key, value);
		aobj[0] = LuaNil.nil;
		aobj[1] = new Double(0);
		return aobj;
	}

	public final Object[] nativecreategetrequest(String str) {
		Object aobj[] = new Object[2];
		KonyoAuthLogin.createGetRequest(str);
		aobj[0] = LuaNil.nil;
		aobj[1] = new Double(0);
		return aobj;
	}
	
	public final Object[] nativecreatedeleterequest(String str) {
		Object aobj[] = new Object[2];
		KonyoAuthLogin.createDeleteRequest(str);
		aobj[0] = LuaNil.nil;
		aobj[1] = new Double(0);
		return aobj;
	}
	
	public final Object[] nativesenddeleterequest(String dataStr, Function context) {
		Object resultset[] = new Object[2];
		KonyoAuthLogin.sendRequestData(dataStr, context);
		resultset[0] = LuaNil.nil;
		resultset[1] = new Double(0);
		return resultset;
	}
	

	@Override
	public String getNameSpace() {
		return "nativelogin";
	}

}
