# Sourced by the start scripts: builds the classes when needed and sets CP to the run class path.
if [ ! -f target/cp.txt ] || [ pom.xml -nt target/cp.txt ] || [ -z "$(ls target/classes 2>/dev/null)" ]; then
  mvn -q -B -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
fi
CP="$PWD/target/classes:$(cat target/cp.txt)"
