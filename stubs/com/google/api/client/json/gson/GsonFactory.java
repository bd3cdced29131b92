// Stand-in for Google API client's GsonFactory (the Drive stand-in needs no JSON).
package com.google.api.client.json.gson;

public class GsonFactory {
}
