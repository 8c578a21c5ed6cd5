package com.video.chat.core.database.chat;

import android.database.sqlite.SQLiteException;

/**
 * when db downgrade
 */
public class ChatDowngradeException extends SQLiteException {}
