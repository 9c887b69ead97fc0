#!/bin/sh
# Browser stand-in (not a browser): does what the user does on the account site's sign-in or
# sign-up page that the launcher opens. xdg-open runs it through $BROWSER. It loads the page, then
# submits the form as STUB_EMAIL / STUB_PASSWORD, continuing with STUB_PROVIDER, and follows the
# redirect back to the launcher.
url="$1"
email="${STUB_EMAIL:-player@example.com}"
password="${STUB_PASSWORD:-tick-tock}"
provider="${STUB_PROVIDER:-discord}"
curl -fsS -o /dev/null "$url" || exit 1
case "$url" in
  */launcher/signup*) ;;
  */launcher/login*) ;;
  *) echo "browser stand-in: nothing to do at $url" >&2; exit 0 ;;
esac
exec curl -sS -L -o /dev/null \
  --data-urlencode "email=$email" --data-urlencode "password=$password" --data-urlencode "provider=$provider" \
  "$url"
