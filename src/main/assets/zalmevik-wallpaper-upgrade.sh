# Runs on the head unit when the installer updates the car app (InstallTask): stdin is the pushed
# APK, $1 the user to install for, and the words after it the pm install command that reads it.
user="$1"
shift
[ "$(am get-current-user)" = "$user" ] || exit 1
"$@"
