package com.zenbedor.messenger;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Плагин «AudioRoute»: MainActivity его регистрирует, методов этот исходник не вызывает. */
@CapacitorPlugin(name = "AudioRoute")
public class AudioRoutePlugin extends Plugin {}
