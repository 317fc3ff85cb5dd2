package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in of the Cocos2d-x Lua bridge, standing for the game's Lua side: each call of a Lua
 * function (its id and the value passed) is logged and kept, in order, for a run or a test to read
 * with {@link #calls()} and drop with {@link #clearCalls()}.
 */
public final class Cocos2dxLuaJavaBridge {

	private static final String TAG = "Cocos2dxLuaJavaBridge";

	/** One call that reached the Lua side. */
	public static final class Call {
		public final int functionId;
		public final String value;

		Call(int functionId, String value) {
			this.functionId = functionId;
			this.value = value;
		}

		@Override
		public String toString() {
			return functionId + "(" + value + ")";
		}
	}

	private static final List<Call> CALLS = new ArrayList<Call>();

	private Cocos2dxLuaJavaBridge() {
	}

	public static void callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i(TAG, "Lua function " + luaFunctionId + " called with: " + value);
		synchronized (CALLS) {
			CALLS.add(new Call(luaFunctionId, value));
		}
	}

	public static List<Call> calls() {
		synchronized (CALLS) {
			return new ArrayList<Call>(CALLS);
		}
	}

	public static void clearCalls() {
		synchronized (CALLS) {
			CALLS.clear();
		}
	}
}
