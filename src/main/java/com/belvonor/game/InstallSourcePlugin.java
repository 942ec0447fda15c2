package com.belvonor.game;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered by MainActivity; no line of the app calls a method of it. */
@CapacitorPlugin(name = "InstallSource")
public class InstallSourcePlugin extends Plugin {
}
