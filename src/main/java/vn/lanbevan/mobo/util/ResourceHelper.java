/*
 * Looks up resource ids by name and resource type in the stored context's package. Each getter
 * returns 0 when no context has been set or when getIdentifier finds no resource with that name
 * and type.
 */
package vn.lanbevan.mobo.util;

import android.content.Context;

public class ResourceHelper {
	/**
	 * Set only through setContext; every lookup depends on it.
	 */
	private static Context context = null;
	
	public static int getColorId(String name){
		return (context == null)? 0 : context.getResources().getIdentifier(name, "color",context.getPackageName());
		
	}
	public static int getAnimId(String name){
		return (context == null)? 0 : context.getResources().getIdentifier(name, "anim",context.getPackageName());
		
	}
	public static int getLayoutId(String name){
		return (context == null)? 0 : context.getResources().getIdentifier(name, "layout",context.getPackageName());
		
	}
	public static int getStringId(String name){
		return (context == null)?0:context.getResources().getIdentifier(name, "string",context.getPackageName());
		
		
	}
	public static int getDrawableId(String name){
		return (context == null)?0:context.getResources().getIdentifier(name, "drawable",context.getPackageName());
	
	}

	public static int getIdId(String name) {
		return (context == null)?0:context.getResources().getIdentifier(name, "id",context.getPackageName());
	
	}

	public static int getStyleableId(String name) {
		return (context == null)?0:context.getResources().getIdentifier(name, "styleable",context.getPackageName());
		
	}

	public static int getDimenId(String name) {
		return (context == null)?0:context.getResources().getIdentifier(name, "dimen",context.getPackageName());
		
	}

	public static int getAttrId(String name) {
		return (context == null)?0:context.getResources().getIdentifier(name, "attr",context.getPackageName());
		
	}

	public static int getBoolId(String name) {
		return (context == null)?0:context.getResources().getIdentifier(name, "bool",context.getPackageName());
		
	}


	/**
	 * Null is ignored, so once set, the context can be replaced but never cleared.
	 */
	public static void setContext(Context ctx){
        if (ctx != null) {
            context = ctx;
        }
		
	}
	
}
