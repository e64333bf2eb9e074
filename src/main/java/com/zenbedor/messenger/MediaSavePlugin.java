package com.zenbedor.messenger;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Плагин «MediaSave»: MainActivity его регистрирует, методов этот исходник не вызывает. */
@CapacitorPlugin(name = "MediaSave")
public class MediaSavePlugin extends Plugin {}
