/*
 * Log categories that Util.log maps to Android levels, FRAGMENT to verbose.
 */
package com.jalrenor.goodad;

/**
 * ログの種別
 */
enum LogType {
	ERROR, WARN, INFO, DEBUG, FRAGMENT
}
