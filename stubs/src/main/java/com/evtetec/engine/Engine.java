package com.evtetec.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native game engine, the host that is not rebuilt here: it records, in order,
 * each call the Java side makes to it, for runs to read.
 */
public final class Engine {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public static void call(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			call.append(i > 0 ? ", " : "").append(args[i]);
		}
		calls.add(call.append(')').toString());
		Log.i("Engine", call.toString());
	}
}
