package jp.co.dalteza.util;

import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Reads XML attributes by namespace and name. The namespace "android" stands for the platform
 * namespace URI; null matches attributes written without a prefix.
 */
public class ViewUtil {
	private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

	private static String toNamespaceUri(String namespace) {
		return "android".equals(namespace) ? ANDROID_NAMESPACE : namespace;
	}

	public static boolean getAttributeBooleanValue(AttributeSet attrs, String namespace, String name, boolean defaultValue) {
		return attrs.getAttributeBooleanValue(toNamespaceUri(namespace), name, defaultValue);
	}

	public static int getAttributeResourceValue(AttributeSet attrs, String namespace, String name, int defaultValue) {
		return attrs.getAttributeResourceValue(toNamespaceUri(namespace), name, defaultValue);
	}

	/** 属性の文字列を取得
	 * 
	 * @return 属性がない場合はnull
	 */
	public static String getAttributeStringValue(AttributeSet attrs, String namespace, String name) {
		return attrs.getAttributeValue(toNamespaceUri(namespace), name);
	}

	public static void setBackgroundDrawable(View view, Drawable drawable) {
		view.setBackground(drawable);
	}
}
