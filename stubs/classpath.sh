# Sourced by stubs/start.sh and stubs/server.sh (from the project root): compiles the app and the
# stand-ins when a source is newer than the last build, and builds the test class path once.
stamp=target/test-classes/stubs/host/TvHost.class
if [ ! -f "$stamp" ] || [ ! -f target/test-classes/com/android/tools/test_config.properties ] \
   || [ -n "$(find pom.xml src stubs -newer "$stamp" -type f -print -quit)" ]; then
  echo "[stubs] building (mvn test-compile) ..." >&2
  mvn -B -q test-compile >&2
fi
if [ ! -f target/stubs.classpath ] || [ pom.xml -nt target/stubs.classpath ]; then
  mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/stubs.classpath >&2
fi
# the AARs' classes are already unpacked into target/classes and target/test-classes
CP=target/test-classes:target/classes:$(tr ':' '\n' < target/stubs.classpath | grep -v '\.aar$' | paste -sd: -)
