-- XEP-0013 (Flexible Offline Message Retrieval), the two whole-store requests that Smack's
-- OfflineMessageManager sends: <fetch/> (type get) hands over every message that mod_offline
-- stored for the user, each marked with an <offline><item node=.../></offline> element, before
-- the result; <purge/> (type set) empties the store. Loaded by the config .ci/xmpp.sh writes.
local st = require "util.stanza";
local datetime = require "util.datetime";

local xmlns_offline = "http://jabber.org/protocol/offline";
local offline_messages = module:open_store("offline", "archive");

module:add_feature(xmlns_offline);

module:hook("iq/self/"..xmlns_offline..":offline", function(event)
	local origin, stanza = event.origin, event.stanza;
	local request = stanza.tags[1];
	if request:get_child("fetch") then
		local data = offline_messages:find(origin.username);
		if data then
			for key, message, when in data do
				message:tag("delay", { xmlns = "urn:xmpp:delay", from = module.host, stamp = datetime.datetime(when) }):up();
				message:tag("offline", { xmlns = xmlns_offline }):tag("item", { node = key }):up():up();
				origin.send(message);
			end
		end
	elseif request:get_child("purge") then
		offline_messages:delete(origin.username);
	else
		origin.send(st.error_reply(stanza, "cancel", "feature-not-implemented"));
		return true;
	end
	origin.send(st.reply(stanza));
	return true;
end);
