-- The shop's database as the app reads and writes it (PostgreSQL).
CREATE TABLE AcCompany (
    CCode integer PRIMARY KEY,
    Name varchar(100) NOT NULL
);

CREATE TABLE DeviceUser (
    DeviceId serial PRIMARY KEY,
    DeviceUUID varchar(100),
    DeviceName varchar(100),
    isActive boolean NOT NULL DEFAULT true
);

CREATE TABLE Item (
    ItemId serial PRIMARY KEY,
    Barcode varchar(50) UNIQUE,
    Name varchar(200) NOT NULL,
    SellingPrice numeric(18, 3) NOT NULL
);

-- The price list: barcodes with a price of their own (a pack, a promotion) for an item.
CREATE TABLE ItemPrice (
    Barcode varchar(50) PRIMARY KEY,
    ItemId integer NOT NULL REFERENCES Item (ItemId),
    SellingPrice numeric(18, 3) NOT NULL
);
