/*
 * Reaches an optional dual-SIM library only through reflection. Each call loads the entry class by
 * name from the context's class loader, invokes static methods on it, and maps any missing class,
 * missing method or failure to false. The static initialized flag starts true and is cleared only
 * when init fails, and only hasTwoSimCards reads it. A failed init therefore also suppresses the
 * second-slot probe in countReadySims. isSupported checks only that the class exists.
 */
package com.qihoo360.accounts.common2;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * 多卡管家接口
 *<p>
 *@see 工具类，用于判断是否支持双卡功能
 *如果SDK在编译的时候加入多卡的jar包，同样需要在proguard-project.txt中加入混淆规则：<br>
 *<code>-keep class com.qihoo360.mobilesafe.dual.*{\*;}</code>
 *</p>
 */
public final class DualSimUtils {
    /**
     * Shared by all callers; it stays true from class load unless init throws, so an app that
     * never calls init still reads true.
     */
    private static boolean initialized;

    static {
    	initialized = true;
    }

    public static enum SimSlot {
        SIM_1,
        SIM_2
    }

    public static void init(final Context context){
        if (context == null) {
			throw new RuntimeException("Invalid Parameters - Context is null!");
		}

        try {
            Class mainEntryClazz =  context.getClassLoader().loadClass("com.qihoo360.mobilesafe.dual.DualMainEntry");
            Class utilsClazz = context.getClassLoader().loadClass("com.qihoo360.mobilesafe.dual.IHostAppUtils");
            // Both parameter types must match exactly. A signature mismatch throws and clears
            // initialized.
            Method m = mainEntryClazz.getMethod("init", Context.class, utilsClazz);
            // Passes null for the second parameter, whose type is the interface loaded above.
            m.invoke(null, context, null);
        } catch (Exception e) {
            initialized = false;
        }
    }

    /**
     * SIM_1 maps to card index 0 and SIM_2 to index 1. getCardState is looked up on getPhoneCard's
     * declared return type, not on the returned object's runtime class.
     */
    private static boolean isSimReady(final Context context, final SimSlot targetSim) {
        if (context == null || targetSim == null) {
            throw new RuntimeException("Invalid Parameters - Context or SimNo is null!");
        }

        try {
            Class mainEntryClazz =  context.getClassLoader().loadClass("com.qihoo360.mobilesafe.dual.DualMainEntry");
            Method m = mainEntryClazz.getMethod("getPhoneCard", Context.class,int.class);

            Object result;

            if (SimSlot.SIM_1 == targetSim) {
                result = m.invoke(null, context, 0);
            } else {
                result = m.invoke(null, context, 1);
            }
            
            // 卡状态为5时视为就绪
            Method m2 = m.getReturnType().getMethod("getCardState");
            Object result2 = m2.invoke(result);
            // A null or non-Integer state reads as not ready, the same as any reflection failure.
            if (result2 instanceof Integer) {
            	return (Integer) result2 == 5;
            } else {
            	return false;
            }       	
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否支持双卡管家接口访问<br>
     * 该接口只检查是否存在双卡管家相关的类，如果存在则视为有接口，不再进行功能判断<br>
     * SDK在调用双卡管家接口前，必须加入该判断
     *
     * @param context {@link Context}
     * @return 是否支持
     */
    public static boolean isSupported(final Context context) {
        if (context == null) {
            throw new RuntimeException("Invalid Parameters - Context is null!");
        }

        try {
            context.getClassLoader().loadClass("com.qihoo360.mobilesafe.dual.DualMainEntry");
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * 是否有两张卡，即是否是真双卡
     *
     * @param context {@link Context}
     * @return 是否有两张卡
     */
    public static boolean hasTwoSimCards(final Context context) {
        
        // This check comes before the null-context check, so after a failed init even a null
        // context returns false instead of throwing.
        if(!initialized){
        	return false;
        }

        if (context == null) {
            throw new RuntimeException("Invalid Parameters - Context is null!");
        }

        try {
            Class mainEntryClazz =  context.getClassLoader().loadClass("com.qihoo360.mobilesafe.dual.DualMainEntry");
            Method m = mainEntryClazz.getMethod("getDualEnv");
            Object env = m.invoke(null);
            
            // getCardCount is resolved on getDualEnv's declared return type; only a count of
            // exactly 2 yields true.
            Method m2 = m.getReturnType().getMethod("getCardCount");
            Object result = m2.invoke(env);
            
            if (result instanceof Integer) {
            	return (Integer) result == 2;
            } else {
            	return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 取得当前有效的SIM卡数目
     * @param context {@link Context}
     * @return Sim卡数目
     */
    public static int countReadySims(final Context context) {
        int result = 0;
        if (isSimReady(context, SimSlot.SIM_1)) {
            result++;
        }

        // Slot 2 is probed only when hasTwoSimCards is true, so a count of 2 requires that init
        // has not failed.
        if (hasTwoSimCards(context) && isSimReady(context, SimSlot.SIM_2)) {
            result++;
        }

        return result;
    }
}
