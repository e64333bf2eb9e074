package com.zenbedor.messenger;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Плагин «Theme»: MainActivity его регистрирует, методов этот исходник не вызывает. */
@CapacitorPlugin(name = "Theme")
public class ThemePlugin extends Plugin {}
