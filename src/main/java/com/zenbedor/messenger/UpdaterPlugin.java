package com.zenbedor.messenger;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Плагин «Updater»: MainActivity его регистрирует, методов этот исходник не вызывает. */
@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {}
