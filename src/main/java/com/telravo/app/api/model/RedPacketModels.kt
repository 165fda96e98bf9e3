package com.telravo.app.api.model
