#!/bin/sh
# Builds the library, jars the example plug-in into a folder of its own and
# runs the example host on that folder. Arguments key=value are preferences.
set -e
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
lib=target/ui-plugin-1.0.jar
out=target/example
rm -rf "$out"
mkdir -p "$out/plugin-classes" "$out/host-classes" "$out/plugins"

# The plug-in's classes go only into its jar, never onto the host's class path.
javac -cp "$lib" -d "$out/plugin-classes" example/HelloPlugin.java
printf 'Main-Class: example.HelloPlugin\n' > "$out/manifest.txt"
jar cfm "$out/plugins/hello.jar" "$out/manifest.txt" -C "$out/plugin-classes" .

javac -cp "$lib" -d "$out/host-classes" example/ExampleHost.java
java -cp "$lib:$out/host-classes" example.ExampleHost "$out/plugins" "$@"
