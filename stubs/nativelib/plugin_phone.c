/* Stand-in for the payment plug-in's native library libplugin_phone.so; built by gcc in the
   build. NativeLibLoader only extracts and loads it, so it holds a single marker symbol. */
int plugin_phone_loaded(void) { return 1; }
