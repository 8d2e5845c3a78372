/*
 * Empty marker interface that render requests implement.
 */
package jp.co.dalteza.view;

public interface  Request {}
