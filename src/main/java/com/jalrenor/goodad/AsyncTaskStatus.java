/*
 * Names the four states an asynchronous task can be in.
 */
package com.jalrenor.goodad;

/**
 * 非同期処理の状態
 */
enum AsyncTaskStatus {
	UnKnown, StartThread, EndThread, ErrorThread
}
