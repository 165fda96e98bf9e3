package com.telravo.app.core.network
