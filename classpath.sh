# Sourced by the start scripts: builds the classes when a source is newer than the last build and
# sets CP to the run class path.
if [ ! -f target/cp.txt ] || [ -n "$(find pom.xml 00*/src stubs/src -newer target/cp.txt -print -quit 2>/dev/null)" ]; then
  mvn -q -B -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
  touch target/cp.txt
fi
CP="$PWD/target/classes:$(cat target/cp.txt)"
