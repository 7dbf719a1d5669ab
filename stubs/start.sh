#!/usr/bin/env bash
# Starts the stand-ins (MongoDB, outside services, Telegram) and then the bot, all on this machine.
# Logs and generated files go to run/. Stop with Ctrl+C: the stand-ins end with the script.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
mkdir -p run
ls target/telegram-bot-*.jar >/dev/null 2>&1 || mvn -B -ntp -q -DskipTests package
[ -s run/cp.txt ] || mvn -B -ntp -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=run/cp.txt
CP=$(cat run/cp.txt)

# A certificate for api.telegram.org, served by the Telegram stand-in and trusted by the bot's JVM.
if [ ! -f run/truststore.p12 ]; then
  keytool -genkeypair -alias telegram -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.telegram.org \
    -ext SAN=dns:api.telegram.org -keystore run/telegram.p12 -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias telegram -keystore run/telegram.p12 -storepass changeit -file run/telegram.crt
  keytool -importcert -noprompt -alias telegram -file run/telegram.crt -keystore run/truststore.p12 \
    -storetype PKCS12 -storepass changeit
fi

trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -cp "$CP" stubs/mongo/MongoStub.java 27017 > run/mongo.log 2>&1 &
java -cp "$CP" stubs/services/ServicesStub.java 8090 stubs/services/data.json > run/services.log 2>&1 &
java -cp "$CP" stubs/telegram/TelegramStub.java 8081 8082 run/telegram.p12 changeit run/images > run/telegram.log 2>&1 &
for port in 27017 8090 8081 8082; do
  until (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do sleep 1; done
done
echo "Stand-ins are up: MongoDB 27017, outside services 8090, Telegram 8081 (user side) and 8082 (proxy)"
java -Djavax.net.ssl.trustStore=run/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Djavax.net.ssl.trustStoreType=PKCS12 -jar target/telegram-bot-*.jar "$@"
