/*
 * Exposes six native login request functions to the script layer under the "nativelogin"
 * namespace. execute receives the index of a name in methods, unwraps arguments (null or
 * LuaNil.nil become Java null) and forwards them to static KonyoAuthLogin calls. Each function
 * answers with a two-element array, or with 100 and "Invalid Params" when the argument count is
 * wrong.
 */
package com.solvavo.ffi;

import com.wellato.nativelogin.KonyoAuthLogin;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaNil;

public class N_nativelogin extends JSLibrary {

	public static final String nativecreaterequest = "nativecreaterequest";
	public static final String nativesenddata = "nativesenddata";
	public static final String nativesetrequesthdr = "nativesetrequesthdr";
	public static final String nativecreategetrequest = "nativecreategetrequest";
	public static final String nativecreatedeleterequest = "nativecreatedeleterequest";
	public static final String nativesenddeleterequest = "nativesenddeleterequest";
	/**
	 * The position of each name must match its case number in execute. For example, index 2 is
	 * nativesetrequesthdr and expects two arguments.
	 */
	String methods[] = { nativecreaterequest, nativesenddata,
			nativesetrequesthdr, nativecreategetrequest, nativecreatedeleterequest, nativesenddeleterequest };
	Library libs[] = null;

	public N_nativelogin() {
	}

	@Override
	public Library[] getClasses() {
		// The empty array means the library offers functions only and no classes.
		libs = new Library[0];
		return libs;
	}

	@Override
	public Object[] execute(int idx, Object args[]) {

		// args must not be null, or reading its length throws.
		int size = args.length;
		Object result[] = null;

		// An idx outside 0 to 5 matches no case and returns null.
		switch (idx) {

		case 0:
			if (size == 1) {
				String str = null;
				if (args[0] != null
						&& args[0] != LuaNil.nil) {
					// The cast throws ClassCastException if the script passes a value that is
					// neither a string nor nil.
					str = (String) args[0];
				}
				result = nativecreaterequest(str);
			} else {
				// This error shape puts the code first and the message second, while success
				// results put the value first and 0 second.
				result = (new Object[] { new Double(100D), "Invalid Params" });
			}

			break;
		case 1:
			if (size == 1) {
				String str = null;
				if (args[0] != null
						&& args[0] != LuaNil.nil) {
					str = (String) args[0];
				}
				result = nativesenddata(str);
			} else {
				result = (new Object[] { new Double(100D), "Invalid Params" });
			}
			break;
		case 2:
			if (size == 2) {
				String key = null;
				if (args[0] != null
						&& args[0] != LuaNil.nil) {
					key = (String) args[0];
				}
				String value = null;
				if (args[1] != null
						&& args[1] != LuaNil.nil) {
					value = (String) args[1];
				}
				result = nativesetrequesthdr(key, value);
			} else {
				result = (new Object[] { new Double(100D), "Invalid Params" });
			}
			break;
		case 3:
			if (size == 1) {
				String str = null;
				if (args[0] != null
						&& args[0] != LuaNil.nil) {
					str = (String) args[0];
				}
				result = nativecreategetrequest(str);
			} else {
				result = (new Object[] { new Double(100D), "Invalid Params" });
			}
			break;
		case 4:
			if (size == 1) {
				String str = null;
				if (args[0] != null
						&& args[0] != LuaNil.nil) {
					str = (String) args[0];
				}
				result = nativecreatedeleterequest(str);
			} else {
				result = (new Object[] { new Double(100D), "Invalid Params" });
			}
			break;
		case 5:
			if (size == 2) {
				String str = null;
				if (args[0] != null
						&& args[0] != LuaNil.nil) {
					str = (String) args[0];
				}
				Function callback = null;
				if (args[1] != null
						&& args[1] != LuaNil.nil) {
					// A nil callback reaches sendRequestData as null.
					callback = (Function) args[1];
				}
				result = nativesenddeleterequest(str, callback);
			} else {
				result = (new Object[] { new Double(100D), "Invalid Params" });
			}
		}

		return result;
	}

	@Override
	public String[] getMethods() {
		return methods;
	}

	/**
	 * The script always receives nil and 0, whatever createRequest does, unless it throws.
	 */
	public final Object[] nativecreaterequest(String str) {
		Object result[] = new Object[2];
		KonyoAuthLogin.createRequest(str);
		result[0] = LuaNil.nil;
		result[1] = new Double(0);
		return result;
	}

	public final Object[] nativesenddata(String dataStr) {
		Object result[] = new Object[2];
		// Of the six functions, only this one passes a KonyoAuthLogin return value back to the
		// script.
		result[0] = KonyoAuthLogin.sendData(dataStr);
		result[1] = new Double(0);
		return result;
	}

	public final Object[] nativesetrequesthdr(String key, String value) {
		Object result[] = new Object[2];
		KonyoAuthLogin.setRequestHeader(key, value);
		result[0] = LuaNil.nil;
		result[1] = new Double(0);
		return result;
	}

	public final Object[] nativecreategetrequest(String str) {
		Object result[] = new Object[2];
		KonyoAuthLogin.createGetRequest(str);
		result[0] = LuaNil.nil;
		result[1] = new Double(0);
		return result;
	}
	
	public final Object[] nativecreatedeleterequest(String str) {
		Object result[] = new Object[2];
		KonyoAuthLogin.createDeleteRequest(str);
		result[0] = LuaNil.nil;
		result[1] = new Double(0);
		return result;
	}
	
	public final Object[] nativesenddeleterequest(String dataStr, Function callback) {
		Object result[] = new Object[2];
		KonyoAuthLogin.sendRequestData(dataStr, callback);
		result[0] = LuaNil.nil;
		result[1] = new Double(0);
		return result;
	}
	

	@Override
	public String getNameSpace() {
		// Scripts reach these functions under this namespace, for example
		// nativelogin.nativesenddata.
		return "nativelogin";
	}

}
