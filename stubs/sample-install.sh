#!/usr/bin/env bash
# Stand-in for an installed console: makes a sample install in DIR, for the README and the tests.
# Usage: stubs/sample-install.sh DIR [HTTP_AGENT_PORT] [HTTPS_AGENT_PORT]   (after the build: it needs target/lib)
#   DIR/registry   the registry: java -Dwindows.registry=DIR/registry
#   DIR/install/   the install path; its files are named the Windows way, e.g. "\TOMCAT\conf\server.xml"
#   DIR/services   the running services: NET_SERVICES=DIR/services
#   DIR/db         the H2 databases; DIR/agent.keystore the HTTPS agent's keystore (password changeit)
set -euo pipefail
mkdir -p "$1/install" "$1/services" "$1/db"
dir=$(cd "$1" && pwd) http=${2:-18014} https=${3:-18443}
top=$(cd "$(dirname "$0")/.." && pwd)
install="$dir/install/\\" reg="$dir/registry/SOFTWARE/Console"
value() { mkdir -p "$reg/$1"; printf %s "$3" > "$reg/$1/$2"; }
value . Path "$dir/install/"
value WebServer URL http://localhost:8015
value IdentityServer URL http://localhost:8016
value CentralManagement UUID "$(cat /proc/sys/kernel/random/uuid)"
value VirtualConversionManager UUID "$(cat /proc/sys/kernel/random/uuid)"
touch "$dir/services/CAARCAppSvc" "$dir/services/ArcserveUDPPS"
cat > "${install}TOMCAT\\conf\\server.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<Server port="8005" shutdown="SHUTDOWN"><Service name="Catalina">
<Connector port="8080" protocol="HTTP/1.1" SSLEnabled="false" secure="false" scheme="http"/>
</Service></Server>
XML
for lnk in CM VCM; do printf '[InternetShortcut]\nURL=http://localhost:8015/%s\n' $lnk > "${install}TOMCAT\\$lnk.url"; done
printf '%s\n' 'SSLProxyEngine off' 'ProxyPass /console http://localhost:8015/console' \
  'ProxyPassReverse /console http://localhost:8015/console' > "${install}Apache\\conf\\httpd.conf"
echo '<settings/>' > "${install}Configuration\\ConsoleMessageServiceSettings.xml"
for app in CentralManagement VirtualConversionManager; do
  printf '<configuration><dbURI>jdbc:h2:%s;USER=sa;PASSWORD=sa</dbURI><validateSql>SELECT 1</validateSql></configuration>\n' \
    "$dir/db/$app" > "${install}Configuration\\$app\\db_configuration.xml"
done
# Central Management's agents: over HTTP, over HTTPS, one of unknown protocol (0), one with nothing on its port.
# Virtual Conversion Manager's database is left empty, so reading its agents fails. vSphere Manager is not installed.
java -cp "$top/target/lib/*" org.h2.tools.RunScript -url "jdbc:h2:$dir/db/CentralManagement" -user sa -password sa \
  -script /dev/stdin <<SQL
$(cat "$top/src/main/resources/as_edge_d2dhost.sql")
INSERT INTO as_edge_d2dhost VALUES (1, 'localhost', $http, 1), (2, 'localhost', $https, 2),
  (3, 'unknown-protocol-agent', $http, 0), (4, 'localhost', 1, 1);
SQL
keytool -genkeypair -keystore "$dir/agent.keystore" -storepass changeit -alias agent -keyalg RSA \
  -dname CN=localhost -validity 3650 -noprompt 2>/dev/null
